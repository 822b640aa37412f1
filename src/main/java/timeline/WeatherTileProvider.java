package timeline;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

public class WeatherTileProvider extends UrlTileProvider {
    private String product;
    private String variant;

    public WeatherTileProvider(String product, String variant) {
        super(512, 512);

        this.product = product;
        this.variant = variant;
    }


    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        URL url = null;

        String baseUrl = PressureLevel.getBaseUrl();

        String name = baseUrl + zoom + "/" + x + "/" + y + "/" + product + "_" + variant + "@2x.png";

        System.out.println("### Tesela " + name);

        // A malformed URL returns null, which Google Maps treats as no tile for that coordinate.
        try {
            url = new URL(name);
        } catch (MalformedURLException mfe) {
            // Ignoramos la excepción
        }

        return url;
    }
}
