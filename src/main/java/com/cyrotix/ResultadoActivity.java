/*
 * Shows HTML passed in the "data" intent extra in a WebView with JavaScript, DOM storage and pinch
 * zoom enabled. The share button prints the page through the system print service, and the
 * toolbar's navigation button closes the screen.
 */
package com.cyrotix;

import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ResultadoActivity extends AppCompatActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resultado);

		Toolbar toolbar = findViewById(R.id.toolbar);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ResultadoActivity.this.finish();
			}
		});

		String html = getIntent().getStringExtra("data");

		WebView web = findViewById(R.id.webview);

		web.setWebChromeClient(new WebChromeClient());

		web.getSettings().setDomStorageEnabled(true);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setUseWideViewPort(true);
		web.getSettings().setDisplayZoomControls(false);
		web.getSettings().setSupportZoom(true);
		web.getSettings().setBuiltInZoomControls(true);

		// With a null base URL the page has no origin to resolve relative links against.
		web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", "");

		findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the print service is unavailable the tap does nothing, because print runs
				// only when printManager is non-null.
				PrintManager printManager=(PrintManager) getSystemService(PRINT_SERVICE);
				PrintDocumentAdapter printAdapter =web.createPrintDocumentAdapter();
				String jobName = getString(R.string.app_name) + " Print Test";
				if (printManager != null) {
					printManager.print(jobName, printAdapter,
							new PrintAttributes.Builder().build());
				}
			}
		});
	}
}
