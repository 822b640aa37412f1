/*
 * Holds what TileManager parses from the tile list: per-level frame lists keyed by PressureLevel
 * index, plus the zoom from the response. A batch map keyed by name is also kept; TileManager
 * clears it on each parse and fetches again only while it is empty.
 */
package timeline;

import java.util.ArrayList;
import java.util.HashMap;

public class TileCache {
    public static class TileBatch {
        ArrayList<String> colors;

        public ArrayList<String> getColors() {
            return colors;
        }

        // Always throws a NullPointerException
        public ArrayList<Object> getItems() {
            throw null;
        }
    }

    public static class TileLevel {
        ArrayList<WeatherTile> tiles;
        String[] names;

        public String[] getNames() {
            return names;
        }

        public ArrayList<WeatherTile> getTiles() {
            return tiles;
        }
    }

    private HashMap<String, TileBatch> tilesByName = new HashMap<>();
    /**
     * Keys are PressureLevel.getLevel() values, so they range from 0 to 14.
     */
    private HashMap<Integer, TileLevel> levelsByIndex = new HashMap<>();
    private int zoom;


    public HashMap<String, TileBatch> getTilesByName() {
        return tilesByName;
    }

    public HashMap<Integer, TileLevel> getLevelsByIndex() {
        return levelsByIndex;
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

}
