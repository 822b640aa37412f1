/*
 * Runs aerodrome, beacon and route searches against remote JSON services and turns each reply into
 * Waypoint or Route objects for a SearchListener. Aerodrome searches go through executeSearch,
 * which parses by SearchType. searchBeacon and searchRoute build their own requests and parsers.
 * Each request is queued on the shared VolleyClient under the DEPARTURES_CODE tag after everything
 * pending under that tag is cancelled, so only the newest search or RouteApi post stays in flight.
 * Network errors set the error flag, and so does a route reply that lacks its data object.
 */
package app.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.route.Route;
import app.route.Waypoint;

public class SearchApi {

    private SearchListener listener;
    private VolleyClient queue;

    public SearchApi(SearchListener listener, Context context) {
        this.listener = listener;
        queue = VolleyClient.getInstance(context);
    }

    /**
     * Parses only DEPARTURE and DESTINATION replies. Any other type gets a null list and null text
     * with the error flag false.
     */
    private void executeSearch(final SearchType type, String url) {

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        switch (type) {

                            case DESTINATION:
                            case DEPARTURE:

                                // Results are nested as data.data. If the outer object is missing,
                                // the listener gets null results and null text with no error.
                                JSONObject object = response.optJSONObject("data");

                                if (object != null) {
                                    JSONArray jsonArray = object.optJSONArray("data");

                                    // When the inner array is absent, the listener is not called
                                    // at all.
                                    if (jsonArray != null) {

                                        ArrayList<Object> results = new ArrayList<>();

                                        for (int i = 0; i < jsonArray.length(); i++) {

                                            JSONObject jsonObject = jsonArray.optJSONObject(i);

                                            // Entries that are not JSON objects are skipped, so
                                            // the result list can be shorter than the array.
                                            if (jsonObject != null) {

                                                JSONObject coordinates = jsonObject.optJSONObject("coordinates");
                                                LatLng location = new LatLng(coordinates.optDouble("lat"), coordinates.optDouble("lon"));
                                                // The Waypoint arguments, in order, are id, name,
                                                // icao, iata, type and the location built above.
                                                results.add(new Waypoint(jsonObject.optString("id"), jsonObject.optString("name"), jsonObject.optString("icao"),
                                                                         jsonObject.optString("iata"), jsonObject.optString("type"), location));

                                            }
                                        }

                                        // The reply's "txt" string is passed along with the parsed
                                        // list.
                                        listener.onSearchResult(type, results, object.optString("txt"), false);
                                    }

                                } else {
                                    listener.onSearchResult(type, null, null, false);
                                }

                                break;

                            default:
                                listener.onSearchResult(type, null, null, false);
                                break;
                        }
                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        listener.onSearchResult(type, null, null, true);

                    }
                });

        queue.cancelAll(RequestTag.DEPARTURES_CODE);

        queue.addRequest(jsonRequest, RequestTag.DEPARTURES_CODE);

    }

    public void searchAerodrome(String token, final SearchType type) {

        // The token is appended to the path exactly as given.
        String finalUr = "https://services.aviation-api.example/app/search/aerodrome/v1/" + token;

        executeSearch(type, finalUr);
    }

    public void searchBeacon(String token, LatLng gpsLocation) {

        final String url = "https://services.aviation-api.example/app/search/beacon/v1/{txt}?lon={longitud}&lat={latitud}";

        // The token is upper-cased and the placeholders are filled in. For example, token "abc" at
        // lat 40.4, lon -3.7 gives ".../beacon/v1/ABC?lon=-3.7&lat=40.4".
        String finalUr = url.replace("{txt}", token.toUpperCase()).replace("{longitud}", String.valueOf(gpsLocation.longitude)).replace("{latitud}", String.valueOf(gpsLocation.latitude));

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, finalUr, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        JSONObject object = response.optJSONObject("data");

                        // If "data" is missing, the listener is not called.
                        if (object != null) {

                            JSONArray jsonArray = object.optJSONArray("data");

                            ArrayList<Object> results = new ArrayList<>();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.optJSONObject(i);
                                JSONObject coordinates = jsonObject.optJSONObject("coordinates");
                                LatLng location = new LatLng(coordinates.optDouble("lat"), coordinates.optDouble("lon"));
                                // For beacons, the "show" field fills the third slot, and the
                                // fourth and fifth slots are empty strings.
                                results.add(new Waypoint(jsonObject.optString("id"), jsonObject.optString("name"), jsonObject.optString("show"), "", "", location));
                            }

                            // Always reported as BEACON, since this method takes no type.
                            listener.onSearchResult(SearchType.BEACON, results, object.optString("txt"), false);
                        }
                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        listener.onSearchResult(SearchType.BEACON, null, null, true);

                    }
                });

        queue.cancelAll(RequestTag.DEPARTURES_CODE);

        queue.addRequest(jsonRequest, RequestTag.DEPARTURES_CODE);

    }

    public void searchRoute(String token, final String previousPoint, LatLng gpsLocation) {

        final String url ="https://services.aviation-api.example/web/search/route/v1/{punto_anterior}/{txt}?lon={longitud}&lat={latitud}";

        // The token is upper-cased but previousPoint goes into the path unchanged. Both are
        // substituted into the same template as in searchBeacon.
        String finalUr = url.replace("{txt}", token.toUpperCase()).replace("{longitud}", String.valueOf(gpsLocation.longitude)).replace("{latitud}", String.valueOf(gpsLocation.latitude)).replace("{punto_anterior}", previousPoint);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, finalUr, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        JSONObject object = response.optJSONObject("data");

                        if (object != null) {

                            JSONArray jsonArray = object.optJSONArray("data");

                            if (jsonArray != null) {

                                ArrayList<Object> routes = new ArrayList<>();

                                for (int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject jsonObject = jsonArray.optJSONObject(i);

                                    JSONArray beaconsArray = jsonObject.optJSONArray("beacons");

                                    ArrayList<Waypoint> beacons = new ArrayList<>();

                                    if (beaconsArray != null) {

                                        for (int j = 0; j < beaconsArray.length(); j++) {
                                            JSONObject beaconObj = beaconsArray.optJSONObject(j);
                                            JSONObject coordinates = beaconObj.optJSONObject("coordinates");
                                            LatLng location = new LatLng(coordinates.optDouble("lat"), coordinates.optDouble("lon"));
                                            // Missing "name" or "show" fields fall back to
                                            // "NO_NAME".
                                            Waypoint beacon = new Waypoint(beaconObj.optString("id"), beaconObj.optString("name", "NO_NAME"), beaconObj.optString("show", "NO_NAME"), "", "", location);
                                            // The beacon whose id matches previousPoint is marked
                                            // as selected.
                                            if (beacon.getId().equals(previousPoint)) {
                                                beacon.setSelected(true);
                                            }
                                            // The index is the beacon's 0-based position within
                                            // its own route.
                                            beacon.setIndex(j);
                                            beacons.add(beacon);
                                        }
                                    }

                                    // The "show" field is used for both the second and third
                                    // arguments, but only the second defaults to "NO_NAME".
                                    Route route = new Route(jsonObject.optString("id"), jsonObject.optString("show", "NO_NAME"), jsonObject.optString("show"), beacons);

                                    routes.add(route);
                                }

                                // If the inner array is missing, no callback is made.
                                listener.onSearchResult(SearchType.ROUTE, routes, object.optString("txt"), false);
                            }

                        } else {

                            // Unlike the other searches, a reply without a data object is reported
                            // here with the error flag true.
                            listener.onSearchResult(SearchType.ROUTE, null, null, true);
                        }
                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        listener.onSearchResult(SearchType.ROUTE, null, null, true);

                    }
                });

        queue.cancelAll(RequestTag.DEPARTURES_CODE);

        queue.addRequest(jsonRequest, RequestTag.DEPARTURES_CODE);

    }
}
