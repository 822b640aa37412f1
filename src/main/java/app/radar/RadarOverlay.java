/*
 * Shows radar frames as Google Maps tile overlays. setTimestamps rebuilds the shared FrameTimeline
 * from epoch-second timestamps and picks a starting index. It passes that index to the
 * TilePrefetcher's prefetch and selectFrame, then tells the TilesListener which index was chosen.
 * addFrame creates the map overlay for one frame and stores it on that frame's WeatherTile.
 */
package app.radar;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import timeline.FrameTimeline;
import timeline.TilePrefetcher;
import timeline.TilesListener;
import timeline.WeatherTile;

import java.util.ArrayList;

public class RadarOverlay  {

    private TilesListener listener;
    private Context context;
    private GoogleMap mapView;
    /**
     * setTimestamps uses this as the starting frame index; 0 means no index was given.
     */
    private int zoom;

    private FrameTimeline frames;
    private TileOverlayOptions tileOptions;
    private float opacity;
    private TilePrefetcher frameAnimator;

    public RadarOverlay(TilesListener listener, Context context, GoogleMap map, int zoom, double opacity) {
        this.listener = listener;
        this.context = context;
        this.mapView = map;
        this.zoom = zoom;
        frames = FrameTimeline.getInstance();
        tileOptions = new TileOverlayOptions();
        this.opacity = (float)opacity;
        frameAnimator = new TilePrefetcher(listener, frames, this);
    }

    private void prepareFrame(int index) {
        // Prefetches two frames starting at the index, then selects that frame.
        animate(index, 2);
        showFrame(index);
    }

    public float getOpacity() {

        // An out-of-range stored value falls back to 0.3, so 1.5 gives 0.3.
        if (opacity >= 0.0f && opacity <= 1.0f)
            return opacity;

        return 0.3f;
    }

    /**
     * The opacity argument, not the field, is passed to setTransparency, where 0 is opaque and 1
     * is invisible. Empty timelines and missing tiles are ignored.
     */
    public void addFrame(int index, float opacity) {

        if (frames.isEmpty())
            return;

        WeatherTile tile = frames.getTile(index);

        if(tile == null)
            return;

        // The one tileOptions instance is reused, and each call swaps its provider before adding a
        // new overlay with 512x512 tiles.
        RadarTileProvider tileProvider = new RadarTileProvider(context, 512, 512, tile.getImageName());
        tileOptions.tileProvider(tileProvider);
        TileOverlay radarOverlay = mapView.addTileOverlay(tileOptions);
        radarOverlay.setTransparency(opacity);
        radarOverlay.setFadeIn(false);
        // A z-index of 1 draws the radar above overlays with a lower z-index, such as the default
        // 0.
        radarOverlay.setZIndex(1.0f);
        tile.setOverlay(radarOverlay);
    }

    public void animate(int startIndex, int frameCount) {
        frameAnimator.prefetch(startIndex, frameCount);
    }

    public void showFrame(int index) {
        frameAnimator.selectFrame(index);
    }

    public void setTimestamps(ArrayList<Integer> timestamps) {

        frames.clear();

        for (int i = 0; i < timestamps.size(); i++) {

            int timestamp = timestamps.get(i).intValue();

            String timestampStr = String.valueOf(timestamp);

            // Seconds become milliseconds for the frame time, and the seconds string becomes the
            // image name. For example, 3600 gives 3,600,000 ms and the name "3600".
            WeatherTile radarTimestamp = new TimestampEntry(timestamp * 1000L, timestampStr);

            radarTimestamp.setOverlay(null);

            frames.addTile(radarTimestamp);
        }

        // Without a given start index, start seven frames before the end, or at the first frame
        // when there are fewer than seven.
        if(zoom == 0)
        {
            // With 10 frames this starts at index 3. Once it is nonzero, later calls keep the same
            // index even if the frame count changes.
            zoom = Math.max(0, frames.size() - 7);
        }

        // Nothing is shown and the listener is not notified when there is no map or no frames.
        if (mapView != null && !frames.isEmpty()) {
            prepareFrame(zoom);
            listener.onIndexSelected(zoom);
        }
    }
}
