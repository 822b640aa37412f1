/*
 * Checks the result screen end to end: the HTML passed as the "data" extra is loaded into its
 * WebView as text/html, the share button starts a print job, and the toolbar's navigation button
 * finishes the activity. PrintShadow replaces PrintManager.print, so the job name can be read back
 * without a print service.
 */
package com.cyrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ResultadoActivityTest.PrintShadow.class)
public class ResultadoActivityTest {

    /** Robolectric has no PrintManager shadow: this one keeps the job name it was handed. */
    @Implements(PrintManager.class)
    public static class PrintShadow {
        /**
         * Static, so the test can read it after the click; it is never reset, so it keeps the last
         * name for the whole JVM.
         */
        static String jobName;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobName = name;
            return null;
        }
    }

    @Test
    public void showsTheDataPrintsItAndGoesBack() {
        String html = "<html><body><b>Route</b> LEMD LEBL</body></html>";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultadoActivity.class).putExtra("data", html);
        ResultadoActivity activity = Robolectric.buildActivity(ResultadoActivity.class, intent).setup().get();

        WebView web = activity.findViewById(R.id.webview);
        assertEquals(html, shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals("text/html", shadowOf(web).getLastLoadDataWithBaseURL().mimeType);

        activity.findViewById(R.id.share).performClick();
        // The job name is the app name followed by " Print Test".
        assertEquals(activity.getString(R.string.app_name) + " Print Test", PrintShadow.jobName);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The navigation button is the toolbar's ImageButton child.
            if (child instanceof ImageButton) {
                child.performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }
}
