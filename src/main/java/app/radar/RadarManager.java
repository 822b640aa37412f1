/*
 * Fetches the radar frame list from a remote JSON service and stores it in one shared RadarData.
 * loadTimestamps queues the request under the RADARES tag with caching off. parseResponse then
 * refills the timestamps, keeps those within 24 hours of now through filterTimestamps, reads the
 * colour scale, zoom and opacity, and reports success to a TilesListener. Because the singleton
 * holds a single RadarData, each load overwrites the previous data in place.
 */
package app.radar;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import app.api.RequestTag;
import app.api.VolleyClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timeline.TilesListener;

public class RadarManager {

    private static RadarManager instance = null;
    private VolleyClient queue;
    private RadarData radarData;

    private RadarManager(Context context) {
        queue = VolleyClient.getInstance(context);
        this.radarData = new RadarData();
    }

    public static RadarManager getInstance(Context context) {
        if (instance == null) {
            instance = new RadarManager(context);
        }
        return instance;
    }

    /**
     * Returns true only when the "data" array exists and every required field parses. Both
     * timestamp lists are cleared first, so a failed parse leaves them empty or only partly
     * filled.
     */
    private boolean parseResponse(JSONObject response) {

        ArrayList<Integer> timestamps = radarData.getTimestamps();
        timestamps.clear();

        ArrayList<Integer> filteredTimestamps = radarData.getFilteredTimestamps();
        filteredTimestamps.clear();

        try {

            JSONArray dataTimestamp = response.optJSONArray("data");

            if (dataTimestamp != null) {

                for (int i = 0; i < dataTimestamp.length(); i++) {
                    // Entries are epoch seconds; filterTimestamps multiplies them by 1000 to
                    // compare them with the clock.
                    timestamps.add((Integer) dataTimestamp.get(i));
                }

                int maxHours = 24;
                filterTimestamps(maxHours);

                // "escalas", "radar", "valores" and "opacidad" are required. If any is missing,
                // the catch below returns false after the timestamps have already been stored.
                JSONObject scales = response.getJSONObject("escalas");
                JSONObject radarScale = scales.getJSONObject("radar");
                JSONArray radarValues = radarScale.getJSONArray("valores");

                ArrayList<String> colors = radarData.getColors();
                colors.clear();

                for (int i = 0; i < radarValues.length(); i++) {

                    JSONObject colorObject = radarValues.getJSONObject(i);

                    String color = colorObject.getString("color");

                    colors.add(color);
                }

                // An optional "max" colour is appended after the scale values, so the list then
                // has one more entry than "valores".
                if (radarScale.has("max")) {
                    JSONObject colorObj = radarScale.getJSONObject("max");
                    String color = colorObj.getString("color");
                    colors.add(color);
                }

                // Defaults are zoom 10, locality zoom 7 and opacity 0.3. The locality zoom is
                // discarded by RadarData.
                radarData.setZoom(response.optInt("zoom", 10));

                radarData.setLocalityZoom(response.optInt("zoom_localidad", 7));

                JSONObject opacity = response.getJSONObject("opacidad");

                radarData.setOpacity(opacity.optDouble("android", 0.3));

                return true;
            }

        } catch (JSONException jsonException) {
            return false;
        }

        return false;
    }

    /**
     * Keeps timestamps whose distance from now is below the window, in either direction because of
     * Math.abs. With maxHours 24 the window is 86,400,000 ms, so a frame 23 hours old is kept and
     * one 25 hours old is dropped.
     */
    public void filterTimestamps(int maxHours) {

        // The product is computed in int before widening to long, so maxHours must stay at or
        // below 596 to avoid overflow.
        long maxMillis = maxHours * 60 * 60 * 1000;

        ArrayList<Integer> timestamps = radarData.getTimestamps();

        ArrayList<Integer> filteredTimestamps = radarData.getFilteredTimestamps();

        filteredTimestamps.clear();

        for (int i = 0; i < timestamps.size(); i++) {

            Integer timestamp = timestamps.get(i);

            long timestampMillis = timestamp * 1000L;

            long currentMillis = System.currentTimeMillis();

            long diffMillis = Math.abs(currentMillis - timestampMillis);

            if ((diffMillis) < maxMillis) {
                filteredTimestamps.add(timestamp);
            }
        }
    }

    public RadarData getRadarData() {
        return radarData;
    }

    public void loadTimestamps(final TilesListener listener) {

        String url = "https://services.radar-api.example/app/radar/timestamp/list.json";

        // No cancelAll is issued first, so repeated calls can each deliver a result.
        Request<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        boolean success = parseResponse(response);

                        // The listener gets false both when the network call fails and when the
                        // parse fails.
                        listener.onTilesLoaded(success);
                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onTilesLoaded(false);
                    }
                });

        // Caching is disabled so that each load fetches a fresh list from the network.
        jsonRequest.setShouldCache(false);

        queue.addRequest(jsonRequest, RequestTag.RADARES);
    }
}
