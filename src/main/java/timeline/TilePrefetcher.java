/*
 * Creates and shows frame overlays around a position in the FrameTimeline for an owner that is
 * either a RadarOverlay or a TileOverlayManager; any other owner fails on the cast once an overlay
 * is needed. New overlays are added fully transparent, and selectFrame makes only the chosen frame
 * visible. For a RadarOverlay the chosen frame takes the overlay's opacity value as its
 * transparency; for a TileOverlayManager it takes 0, which Google Maps draws fully opaque.
 */
package timeline;

import app.radar.RadarOverlay;

public class TilePrefetcher {
    private TilesListener listener;
    private FrameTimeline timeline;
    private Object owner;
    private float fetchAlpha;
    private float showAlpha;
    private boolean transition;

    public TilePrefetcher(TilesListener listener, FrameTimeline timeline, Object owner) {
        this.listener = listener;
        this.timeline = timeline;
        this.owner = owner;

        transition = owner instanceof RadarOverlay;
        if (transition) {
            RadarOverlay radarOverlay = (RadarOverlay) owner;
            fetchAlpha = radarOverlay.getOpacity();
            showAlpha = 1;
        } else {
            fetchAlpha = 0;
            showAlpha = 1;
        }
    }

    /**
     * Covers the index itself and up to frames after it, clamped to the last frame; from index 3
     * with 2 frames in a list of 10 it loads 3 to 5. At the last frame it wraps and loads 0 to 2,
     * and getTile clamps those if the list is shorter.
     */
    private void prefetchForward(int index, int frames) {
        if (!timeline.isEmpty()) {
            if (frames < 1) frames = 1;

            int endFrame;

            if (index == timeline.size() - 1) {
                index = 0;
                endFrame = 2;
            } else {
                endFrame = index + frames;

                if (endFrame >= timeline.size()) {
                    endFrame = timeline.size() - 1;
                }
            }

            for (int i = index; i <= endFrame; i++) {
                WeatherTile frameTile = timeline.getTile(i);
                if (frameTile != null && frameTile.getOverlay() == null) {
                    if (transition) {
                        ((RadarOverlay)owner).addFrame(i, showAlpha);
                    } else {
                        ((TileOverlayManager)owner).addTileOverlay(i, showAlpha);
                    }
                }
            }
        }
    }

    /**
     * Covers up to frames before the index but not the index itself; from index 3 with 2 frames it
     * loads 1 and 2. At the last frame of a list of 10 it loads 8 and 9, and in a one-frame list
     * getTile clamps the start of -1 to frame 0.
     */
    private void prefetchBackward(int index, int frames) {
        if (!timeline.isEmpty()) {
            if (frames < 1) frames = 1;

            int initFrame;

            if (index == timeline.size() - 1) {
                initFrame = timeline.size() - 2;
                index = timeline.size();
            } else {
                initFrame = index - frames;

                if (initFrame < 0) {
                    initFrame = 0;
                }
            }

            for (int i = initFrame; i < index; i++) {
                WeatherTile frameTile = timeline.getTile(i);
                if (frameTile != null && frameTile.getOverlay() == null) {
                    if (transition) {
                        ((RadarOverlay)owner).addFrame(i, showAlpha);
                    } else {
                        ((TileOverlayManager)owner).addTileOverlay(i, showAlpha);
                    }
                }
            }
        }
    }

    public void prefetch(int index, int frames) {
        prefetchForward(index, frames);
        prefetchBackward(index, frames);
    }

    /**
     * The chosen frame is shown before onFrameChanged fires, and then every other frame with an
     * overlay is made fully transparent, so the work grows with the timeline length.
     */
    public void selectFrame(int index) {

        if (!timeline.isEmpty()) {
            WeatherTile tile = timeline.getTile(index);
            if (tile != null && tile.getOverlay() != null) {
                tile.getOverlay().setTransparency(fetchAlpha);
            }

            listener.onFrameChanged();

            for (int i = 0; i < timeline.size(); i++) {
                if (i != index) {
                    tile = timeline.getTile(i);
                    if (tile != null && tile.getOverlay() != null) {
                        tile.getOverlay().setTransparency(showAlpha);
                    }
                }
            }
        }
    }
}
