/*
 * Supplies Google Maps with tile URLs for one radar frame, built from the radar layer's base URL,
 * the frame's image name, a fixed 512 tile size and the tile coordinates.
 */
package app.radar;

import android.content.Context;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

import timeline.WeatherLayer;

public class RadarTileProvider extends UrlTileProvider {

    private String timestamp;

    public RadarTileProvider(Context context, int width, int height, String timestamp) {
        super(width, height);
        this.timestamp = timestamp;
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {

        // At zoom 5, x 10, y 12 this gives base + name + "/512/5/10/12.png".
        String informedUrl = WeatherLayer.getBaseUrl("radar") + timestamp + "/" + getTileSize() + "/" + zoom + "/" + x + "/" + y + ".png";

        URL url = null;

        try {
            // A malformed URL leaves the result null, and Maps treats a null URL as no tile for
            // that position.
            url = new URL(informedUrl);
        } catch (MalformedURLException e) {
        }
        return url;
    }

    private String getTileSize() {
        return "512";
    }
}
