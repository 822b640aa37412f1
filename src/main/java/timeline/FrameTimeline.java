/*
 * Holds the ordered weather frames for the whole timeline in one lazily created instance that
 * TileOverlayManager fills and TilePrefetcher reads. Each WeatherTile keeps the map overlay drawn
 * for it. The release methods remove those overlays from the map and null the reference, so a
 * later prefetch draws them again. Index lookups clamp to the list bounds instead of throwing, and
 * formatTime turns a frame's epoch-millisecond time into upper-case text in the device time zone.
 */
package timeline;

import android.content.Context;

import com.google.android.gms.maps.model.TileOverlay;

import java.util.ArrayList;

import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

import utiles.ContextUtils;

public class FrameTimeline {
    private static FrameTimeline instance;
    private ArrayList<WeatherTile> tiles = new ArrayList<>();
    private ArrayList<String> labels;

    public static FrameTimeline getInstance() {
        if (instance == null) {
            instance = new FrameTimeline();
        }

        return instance;
    }

    /**
     * Keeps the n frames just before the given one (at least one) and releases every earlier
     * frame; for frame 5 and n 2 the cutoff is 3, so frames 0 to 2 lose their overlays.
     */
    private void releaseBefore(int frame, int n) {
        frame -= n < 1 ? 1 : n;
        if (frame < 0) frame = 0;

        for (int k = 0; k < frame; k++) {
            WeatherTile tile = tiles.get(k);
            if (tile.getOverlay() != null) {
                tile.getOverlay().remove();
                tile.setOverlay(null);
            }
        }
    }

    /**
     * Keeps the given frame and the n after it (at least one) and releases the rest; for frame 5
     * and n 2 in a list of 10 the start moves to 7 and then 8, so frames 8 and 9 are released. A
     * start at or past the end releases nothing.
     */
    private void releaseAfter(int frame, int n) {
        frame += n < 1 ? 1 : n;

        if (frame >= tiles.size()) {
            frame = tiles.size();
        } else {
            frame++;
        }

        for (int k = frame; k < tiles.size(); k++) {
            WeatherTile tile = tiles.get(k);
            if (tile.getOverlay() != null) {
                tile.getOverlay().remove();
                tile.setOverlay(null);
            }
        }
    }

    public void addTile(WeatherTile tile) {
        tiles.add(tile);
    }

    public void clear() {
        tiles.clear();
    }

    public String formatTime(Context context, int index) {
        WeatherTile tile = getTile(index);

        if (tile != null) {
            ZonedDateTime zonedt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(tile.getTimestamp()), ZoneId.systemDefault());

            return zonedt.format(ContextUtils.getInstance().getDateTimeFormatter(context)).toUpperCase();
        }

        return "";
    }

    /**
     * Negative indexes give the first frame and indexes past the end give the last; only an empty
     * list yields null.
     */
    public WeatherTile getTile(int index) {
        if (tiles.isEmpty()) return null;
        if (index < 0) index = 0;

        if (index < tiles.size()) {
            return tiles.get(index);
        } else {
            return tiles.get(tiles.size() - 1);
        }
    }

    public ArrayList<String> getLabels() {
        return labels;
    }

    public boolean isEmpty() {
        return tiles.isEmpty();
    }

    public void releaseAll() {
        for (int k = 0; k < tiles.size(); k++) {
            WeatherTile tile = tiles.get(k);
            if (tile.getOverlay() != null) {
                tile.getOverlay().remove();
                tile.setOverlay(null);
            }
        }
    }

    public void releaseAround(int index, int n) {
        releaseBefore(index, n);
        releaseAfter(index, n);
    }

    /**
     * Removes overlays from the map but leaves each tile's reference set, so prefetching skips
     * these tiles until releaseAll or setOverlay(null) clears them.
     */
    public void removeOverlays() {
        for (WeatherTile frameTile: tiles) {
            TileOverlay tileOverlay = frameTile.getOverlay();
            if (tileOverlay != null) {
                tileOverlay.remove();
            }
        }
    }

    public int size() {
        return tiles.size();
    }
}
