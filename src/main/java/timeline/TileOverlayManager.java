/*
 * Draws the frames of the shared FrameTimeline as Google Maps tile overlays for one level.
 * setFrames loads a new frame list, picks a start frame, prefetches around it and selects it. The
 * prefetcher then calls addTileOverlay for each frame that lacks an overlay, and selectFrame
 * switches which overlay is visible.
 */
package timeline;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;

public class TileOverlayManager {
    private FrameTimeline timeline;
    private TileOverlayOptions tileProvider;
    private GoogleMap map;
    private TilePrefetcher prefetcher;
    private int tileWidth;
    private int preloadCount;
    private TilesListener listener;

    public TileOverlayManager(TilesListener listener, Context context, GoogleMap map, int tileWidth, int preloadCount, int type) {
        this.listener = listener;
        this.map = map;
        this.tileWidth = tileWidth;
        this.preloadCount = preloadCount;
        this.timeline = FrameTimeline.getInstance();
        tileProvider = new TileOverlayOptions();

        prefetcher = new TilePrefetcher(listener, timeline, this);
    }

    /**
     * Prefetching first means the selected frame already has an overlay when selectFrame sets its
     * transparency.
     */
    private void prefetchAndSelect(int frame) {
        prefetch(frame, 2);
        selectFrame(frame);
    }

    /**
     * fade becomes the overlay transparency, where 0 is opaque and 1 invisible; each call adds a
     * new overlay and stores it on the tile so later prefetches skip that frame.
     */
    public void addTileOverlay(int frame, float fade) {
        if (!timeline.isEmpty()) {
            WeatherTile tile = timeline.getTile(frame);
            // tileWidth serves as the level index, so any value outside 0 to 13 selects pl1000.
            String level = PressureLevel.fromLevelIndex(tileWidth).getName();

            if (tile != null) {
                WeatherTileProvider tileProvider = new WeatherTileProvider(tile.getImageName(), level);

                // One options object is reused, and its provider is replaced just before each
                // addTileOverlay reads it.
                this.tileProvider.tileProvider(tileProvider);
                TileOverlay tileOverlay = this.map.addTileOverlay(this.tileProvider);

                tileOverlay.setTransparency(fade);
                tileOverlay.setFadeIn(false);
                tileOverlay.setZIndex(1);

                tile.setOverlay(tileOverlay);
            }
        }
    }

    public void prefetch(int frame, int frames) {
        prefetcher.prefetch(frame, frames);
    }

    public void selectFrame(int frame) {
        prefetcher.selectFrame(frame);
    }

    public void setFrames(ArrayList<WeatherTile> tiles) {
        timeline.clear();

        int frame = 0;

        for (WeatherTile tile: tiles) {
            // Counts frames older than now; for timestamps two hours ago, one hour ago and one
            // hour ahead the count is 2, the index of the first future frame.
            if (tile.getTimestamp() < System.currentTimeMillis()) {
                frame++;
            }

            tile.setOverlay(null);
            timeline.addTile(tile);
        }

        // A nonzero preloadCount replaces that count as the start frame.
        frame = preloadCount == 0 ? frame : preloadCount;

        if (map != null && !timeline.isEmpty()) {
            prefetchAndSelect(frame);
            listener.onIndexSelected(frame);
        }
    }
}
