/*
 * Turns a flight route into a JSON body, posts it to a fixed route service and reports the outcome
 * to a RouteListener. requestRoute is the public entry point and passes the RUTA type to
 * postRoute. postRoute builds the payload, queues the request on the shared VolleyClient and
 * passes the reply or error back through the listener. The callbacks run asynchronously, so the
 * result arrives after requestRoute has returned.
 */
package app.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cyrotix.FlightRoute;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteApi {

    private RouteListener listener;
    private VolleyClient queue;

    public RouteApi(RouteListener listener, Context context) {
        this.listener = listener;

        queue = VolleyClient.getInstance(context);
    }

    /**
     * The type is final so that the anonymous response and error listeners below can capture it.
     */
    private void postRoute(final SearchType type, FlightRoute flightRoute) {

        String url =  "https://services.aviation-api.example/app/free/v1/";

        JSONObject routeObj = new JSONObject();

        try {
            // The route's name is sent under the "date" key.
            routeObj.put("date", flightRoute.getName());

            JSONArray pointsArray = new JSONArray();

            // A 1-based position counter that advances for every waypoint, named or not, so a
            // third waypoint with no note is sent as "#3".
            int i = 1;
            for (FlightRoute.Waypoint waypoint : flightRoute.getWaypoints()) {

                JSONObject pointObj = new JSONObject();

                if (waypoint.getNote() != null && !waypoint.getNote().isEmpty()) {
                    pointObj.put("name", waypoint.getNote());
                } else {
                    pointObj.put("name", "#" + i);

                }

                JSONObject coord = new JSONObject();
                coord.put("lat",waypoint.getPosition().latitude);
                coord.put("lon",waypoint.getPosition().longitude);
                pointObj.put("coord", coord);


                JSONObject speed = new JSONObject();
                // The unit string becomes the key: unit U and value V produce {U: V}. The same
                // shape is used for level below.
                speed.put(waypoint.getSpeedUnit(), waypoint.getSpeed());
                pointObj.put("speed", speed);

                JSONObject level = new JSONObject();
                level.put(waypoint.getAltitudeUnit(), waypoint.getAltitude());
                pointObj.put("level", level);

                pointsArray.put(pointObj);

                i++;
            }

            routeObj.put("route", pointsArray);

        } catch (JSONException e) {
            // The exception is only printed. The request is still sent with whatever fields were
            // added before the failure.
            e.printStackTrace();
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, routeObj,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // Only RUTA reads a result. Any other type reports a null URL with the
                        // error flag false.
                        switch (type) {

                            case RUTA:
                                // org.json's optString returns an empty string rather than null
                                // when "data" is missing.
                                String routeUrl = response.optString("data");

                                listener.onRouteResult(type, routeUrl, false);
                                break;

                            default:
                                listener.onRouteResult(type, null, false);
                                break;
                        }
                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("### FAIL " + error.getMessage());
                        listener.onRouteResult(type, null, true);
                    }
                });

        // Cancelling the whole DEPARTURES_CODE group first drops any pending request with that
        // tag, including SearchApi searches, which use the same tag.
        queue.cancelAll(RequestTag.DEPARTURES_CODE);

        queue.addRequest(jsonRequest, RequestTag.DEPARTURES_CODE);

    }


    public void requestRoute(FlightRoute flightRoute) {

        postRoute(SearchType.RUTA, flightRoute);
    }


}
