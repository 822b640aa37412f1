/*
 * Represents one timeline frame: its epoch-millisecond time, the image name used in tile URLs, and
 * the map overlay drawn for it, which stays null until a prefetch adds one.
 */
package timeline;

import com.google.android.gms.maps.model.TileOverlay;

public class WeatherTile {
    /**
     * Prefetching adds an overlay only where this is null, and the release methods set it back to
     * null.
     */
    private TileOverlay overlay;
    private long timestamp;
    private String imageName;

    public WeatherTile(long timestamp, String imageName) {
        this.timestamp = timestamp;
        this.imageName = imageName;
    }

    public String getImageName() {
        return imageName;
    }

    public TileOverlay getOverlay() {
        return overlay;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setOverlay(TileOverlay overlay) {
        this.overlay = overlay;
    }

}
