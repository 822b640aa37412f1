/*
 * Downloads the tile list with Volley and parses it into a TileCache owned by one lazily created
 * instance. fetchTiles sends a GET request only while the cache's batch map is empty; otherwise it
 * reports success at once. On a response parseTiles rebuilds the cache and its result goes to
 * TilesListener.onTilesLoaded, while a network error reports false.
 */
package timeline;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.RequestTag;
import app.api.VolleyClient;

public class TileManager {
    private static TileManager instance;
    private VolleyClient queue;
    private TileCache cache;

    public static TileManager getInstance(Context context) {
        if (instance == null) {
            instance = new TileManager(context);
        }

        return instance;
    }

    private TileManager(Context context) {
        queue = VolleyClient.getInstance(context);

        cache = new TileCache();
    }

    /**
     * Both maps are cleared before reading, so a parse that fails part way leaves the cache empty
     * or partly filled. A missing "zoom" or a malformed level throws JSONException and returns
     * false; true comes back only when "tipos" exists and has at least one key.
     */
    private boolean parseTiles(JSONObject response) {
        try {
            cache.getTilesByName().clear();
            cache.getLevelsByIndex().clear();
            cache.setZoom(response.getInt("zoom"));

            JSONObject levels = response.optJSONObject("tipos");
            if (levels != null && levels.names() != null) {
                JSONArray names = levels.names();

                for (int k = 0; k < names.length(); k++) {
                    String name = names.getString(k);

                    JSONObject level = levels.getJSONObject(name);

                    TileCache.TileLevel tileLevel = new TileCache.TileLevel();
                    tileLevel.tiles = new ArrayList<>();

                    JSONArray tiles = level.getJSONArray("imagenes");

                    // Each "imagenes" entry becomes one frame with its "utime" timestamp and
                    // "imagen" name, kept in array order.
                    for (int i = 0; i < tiles.length(); i++) {
                        JSONObject json = tiles.getJSONObject(i);

                        long timestamp = json.getLong("utime");
                        String image = json.getString("imagen");
                        WeatherTile tile = new WeatherTile(timestamp, image);

                        tileLevel.tiles.add(tile);
                    }

                    // Level keys that match no constant all resolve to pl1000, index 14, so a
                    // later one replaces an earlier one under that key.
                    cache.getLevelsByIndex().put(PressureLevel.fromName(name).getLevel(), tileLevel);
                }

                return true;
            }
        } catch (JSONException e) {
            // Ignoramos la excepción
        }

        return false;
    }

    public TileCache getCache() {
        return cache;
    }

    public void fetchTiles(final TilesListener listener) {
        if (cache.getTilesByName().isEmpty()) {
            Request<JSONObject> request = new JsonObjectRequest(
                    Request.Method.GET,
                    "https://services.weather-service.example/app/tiles/lista/v3/flight.json",
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            boolean cached = parseTiles(response);

                            listener.onTilesLoaded(cached);
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            listener.onTilesLoaded(false);
                        }
                    }
            );

            // Turning off Volley's response cache makes each fetch ask the server for a fresh
            // list.
            request.setShouldCache(false);
            queue.addRequest(request, RequestTag.MAPAS);
        } else {
            listener.onTilesLoaded(true);
        }
    }


}
