/*
 * Shows airports as clustered markers on the map that MainActivity owns, and opens a bottom sheet
 * of weather reports when one airport is tapped. The fragment borrows the map, the airport list
 * and the cluster manager from MainActivity, and routes the map's marker taps to the cluster
 * manager so they come back as onClusterItemClick or onClusterClick. A single tap calls loadMetar,
 * whose response goes to MetarResponseListener, which calls addMetarEntries and addTafEntries to
 * build a flat list of header strings and model objects for the sheet's RecyclerView. If the
 * cluster manager does not exist yet, a spinner shows until setupClusterManager wires it.
 * onDestroyView removes the map listeners and cancels pending report requests.
 */
package com.cyrotix.map;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import androidx.core.view.ViewCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.cyrotix.MainActivity;
import com.cyrotix.MapMarkerItem;
import com.cyrotix.R;

import app.api.RequestTag;
import app.api.VolleyClient;
import app.route2.Journey;
import app.route2.MarkerRenderer;
import app.route2.Route;
import app.route2.Trip;

import utiles.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returning true from both click callbacks tells ClusterManager the tap was handled.
 */
public class MetarFragment extends Fragment implements ClusterManager.OnClusterItemClickListener<MapMarkerItem>,
        ClusterManager.OnClusterClickListener<MapMarkerItem> {


    /**
     * Owned by MainActivity and fetched from it; stays null while the activity has none, and the
     * wiring is then left to setupClusterManager.
     */
    private ClusterManager<MapMarkerItem> clusterManager;
    /**
     * Despite its name, holds the maximum sheet elevation in pixels, not the display density.
     */
    private double density;
    private ProgressBar loadingBar;
    /**
     * Set in onActivityCreated and fetched again for the same sheet view on every marker tap.
     */
    private BottomSheetBehavior sheetBehavior;
    private VolleyClient requestQueue;
    /**
     * Package-private, like recycler, viewOption and activity, because MetarResponseListener and
     * ReloadClickListener read them directly.
     */
    View sheetView;
    RecyclerView recycler;
    RadioGroup viewOption;
    private BitmapDescriptor iconDescriptor;
    /**
     * The cast in onAttach makes any host other than MainActivity fail with a ClassCastException.
     */
    MainActivity activity;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
        requestQueue = VolleyClient.getInstance(activity);
        GoogleMap map = activity.getMap();
        if (map != null) {
            // Removes every marker and shape already on the shared map before this fragment adds
            // its own.
            map.clear();
        }
        // 4 dp in pixels plus 0.5; at a display density of 2.0 this is 8.5. It is the largest
        // value the scroll listener passes to ViewCompat.setElevation.
        density = context.getResources().getDisplayMetrics().density * 4.0F + 0.5F;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_metar, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Depends on onAttach having set activity, density and requestQueue.
        super.onActivityCreated(savedInstanceState);

        VectorDrawableCompat drawable = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_glyph_2,
                activity.getTheme());
        // If the vector cannot be created, iconDescriptor stays null and is still passed to setIcon in
        // onClusterItemClick.
        if (drawable != null) {
            iconDescriptor =
                    BitmapDescriptorFactory.fromBitmap(Utils.drawableToBitmap(drawable, 40, 40, activity.getResources()));
        }

        sheetView = activity.findViewById(R.id.bottom_sheet_pop);
        sheetBehavior = BottomSheetBehavior.from(sheetView);
        // The sheet stays hidden until a marker tap opens it.
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        recycler = sheetView.findViewById(R.id.recycler);
        viewOption = sheetView.findViewById(R.id.view_option);
        recycler.addOnScrollListener(createScrollListener(recycler));

        // With no airports the activity is asked to load them; otherwise it builds its cluster
        // manager from the list it already has.
        if (activity.getAirports().isEmpty()) {
            activity.loadMetarData();
        } else {
            activity.setupClusterManager();
        }
        clusterManager = activity.getClusterManager();

        loadingBar = activity.findViewById(R.id.loading_metar);
        // A null cluster manager means nothing can be clustered yet, so the loading bar is shown
        // instead.
        if (clusterManager != null) {
            clusterManager.setOnClusterItemClickListener(this);
            clusterManager.setOnClusterClickListener(this);
            GoogleMap map = activity.getMap();
            if (map != null) {
                // Map clicks get no handler here; marker clicks go to the cluster manager, which
                // calls this fragment's click callbacks.
                map.setOnMapClickListener(null);
                map.setOnMarkerClickListener(clusterManager);
            }
            // Computes the clusters for the current zoom so the markers appear right away.
            clusterManager.cluster();
        } else {
            loadingBar.setVisibility(View.VISIBLE);
        }
    }

    // Scales the sheet's top view with the scroll offset, reaching the full value at 200 px.
    private RecyclerView.OnScrollListener createScrollListener(RecyclerView recycler) {
        return new RecyclerView.OnScrollListener() {

            // Running sum of vertical scroll since the listener was attached; upward scrolls
            // subtract.
            private int scrolled;
            // The view named top is found in the layout two levels above the list, once, when the
            // listener is created.
            private ViewGroup parent = (ViewGroup) recycler.getParent().getParent();
            private View top = parent.findViewById(R.id.top);
            // With a density of 8.5 the factor is 0.0425, so a scroll total of 100 px gives an
            // elevation of 4.25.
            private float factor = (float) (density / 200);

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                scrolled += dy;
                // A total of 0 or less means the list is back at its top, so the elevation drops
                // to 0.
                if (scrolled > 0) {
                    if (scrolled < 201) {
                        ViewCompat.setElevation(top, scrolled * factor);
                    } else {
                        ViewCompat.setElevation(top, (float) density);
                    }
                } else {
                    ViewCompat.setElevation(top, 0);
                }
            }
        };
    }

    @Override
    public boolean onClusterItemClick(MapMarkerItem item) {

        // The marker title serves as the airport code in the request; the reply arrives later and
        // hides the progress view shown next.
        loadMetar(item.getTitle());
        sheetView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        ((TextView) sheetView.findViewById(R.id.icao_text)).setText(item.getTitle());
        sheetBehavior = BottomSheetBehavior.from(sheetView);
        // The half-expanded state takes 70% of the sheet parent's height.
        sheetBehavior.setHalfExpandedRatio(0.7f);
        sheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);

        MarkerRenderer renderer = (MarkerRenderer) clusterManager.getRenderer();
        // Gives the tapped item's marker the glyph icon built in onActivityCreated.
        renderer.createMarker(item).setIcon(iconDescriptor);

        LatLng latLng = item.getPosition();
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        double height = displayMetrics.heightPixels;
        // Offset is a quarter of the screen height, e.g. 500 px on a 2000 px tall screen.
        height *= (1.0d / 4.0d);

        // Move the camera so the marker stays visible above the bottom sheet.
        GoogleMap map = activity.getMap();
        if (map != null) {
            map.setOnMapClickListener(null);
            Point center = map.getProjection().toScreenLocation(map.getCameraPosition().target);
            // The point height pixels below center; its lat/lng offset from map.getCameraPosition().target is added to
            // the marker position, so the marker ends up that far above the new camera center.
            Point markerLocation = new Point(center.x, center.y + (int) height);
            LatLng markerLatLng = map.getProjection().fromScreenLocation(markerLocation);
            // The deltas come from the current projection; the camera update keeps the zoom, so
            // the offset still holds after the move.
            double latitudeDelta = markerLatLng.latitude - map.getCameraPosition().target.latitude;
            double longitudeDelta = markerLatLng.longitude - map.getCameraPosition().target.longitude;
            // With a latitude delta of -0.2, a marker at 40.0 puts the new camera center at 39.8,
            // leaving the marker above the center and clear of the sheet.
            LatLng newCameraLatLng = new LatLng(latLng.latitude + latitudeDelta,
                    latLng.longitude + longitudeDelta);
            // Animates over 300 ms with no completion callback.
            map.animateCamera(CameraUpdateFactory.newLatLng(newCameraLatLng), 300, null);
        }
        return true;
    }

    @Override
    public boolean onClusterClick(Cluster<MapMarkerItem> cluster) {
        // Zooms until every item in the cluster fits, with 20 px of padding at the edges.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (MapMarkerItem item : cluster.getItems()) {
            builder.include(item.getPosition());
        }
        LatLngBounds bounds = builder.build();
        activity.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
        return true;
    }

    /**
     * Clears the map's click and marker-click listeners and the sheet list's scroll listener, and
     * cancels requests queued under RequestTag.METAR.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activity.toggleClusters(false);

        GoogleMap map = activity.getMap();
        if (map != null) {
            map.setOnMapClickListener(null);
            map.setOnMarkerClickListener(null);
        }
        recycler.clearOnScrollListeners();
        // Cancelled Volley requests deliver no response, so MetarResponseListener never touches
        // this fragment's views after they are gone.
        requestQueue.cancelAll(RequestTag.METAR);
    }

    /**
     * Appends "METAR/SPECI", the latest report as a Trip with its decoded Route, "HISTORY", then
     * each older report; e.g. three reports give five entries. A missing or empty "metar" array
     * adds nothing.
     */
    final void addMetarEntries(JSONObject jsonObject, ArrayList<Object> items) {
        JSONArray metarArray = jsonObject.optJSONArray("metar");
        if (metarArray != null && metarArray.length() > 0) {
            // The latest Trip must follow this header directly; the decoded view reads it there.
            items.add("METAR/SPECI");
            Trip trip;
            JSONObject latestMetar = metarArray.optJSONObject(0);
            DateFormat df = SimpleDateFormat.getInstance();
            // "hour" is read as epoch milliseconds, 0 if absent, and formatted in the default
            // locale's short date and time style.
            String time = df.format(new Date(latestMetar.optLong("hour")));
            trip = new Trip(time, latestMetar.optString("report"));
            JSONObject route = latestMetar.optJSONObject("decode");
            if (route != null) {
                Route dRoute = new Route();
                // The empty-string defaults make absent decode fields empty instead of missing.
                dRoute.setDate(route.optString("date", ""));
                dRoute.setHumidity(route.optString("humidity", ""));
                dRoute.setPressure(route.optString("pressure", ""));
                dRoute.setTemperature(route.optString("temperature", ""));
                dRoute.setVisibility(route.optString("visibility", ""));
                dRoute.setReport(route.optString("report", ""));
                dRoute.setPrecipitation(route.optString("precipitacion", ""));
                dRoute.setSnow(route.optString("snow", ""));
                dRoute.touch(route.optString("wind_variable", ""));
                dRoute.setWind(route.optString("wind", ""));
                dRoute.setRemarks(route.optString("remarks", ""));
                JSONArray cloudArray = route.optJSONArray("clouds");
                if (cloudArray != null) {
                    ArrayList<Route.Step> steps = new ArrayList<>();
                    for (int j = 0; j < cloudArray.length(); j++) {
                        // getJSONObject throws on an entry that is not an object; that cloud entry
                        // is skipped and the rest are kept.
                        try {
                            Route.Step step = new Route.Step();
                            JSONObject object = cloudArray.getJSONObject(j);
                            step.setCondition(object.optString("condition"));
                            step.setHeight(object.optInt("ft"));
                            steps.add(step);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    dRoute.setClouds(steps);
                }
                trip.setRoute(dRoute);
            }
            items.add(trip);
            items.add("HISTORY");
            // Starts at 1 because the first report is already added as the latest one above.
            for (int i = 1; i < metarArray.length(); i++) {
                latestMetar = metarArray.optJSONObject(i);
                time = df.format(new Date(latestMetar.optLong("hour")));
                trip = new Trip(time, latestMetar.optString("report"));
                // The Trip is added before its Route is set; the list holds the same object, so
                // the Route still shows.
                items.add(trip);
                route = latestMetar.optJSONObject("decode");
                if (route != null) {
                    Route dRoute = new Route();
                    dRoute.setDate(route.optString("date", ""));
                    dRoute.setHumidity(route.optString("humidity", ""));
                    dRoute.setPressure(route.optString("pressure", ""));
                    dRoute.setTemperature(route.optString("temperature", ""));
                    dRoute.setVisibility(route.optString("visibility", ""));
                    dRoute.setReport(route.optString("report", ""));
                    dRoute.setPrecipitation(route.optString("precipitacion", ""));
                    dRoute.setSnow(route.optString("snow", ""));
                    dRoute.touch(route.optString("wind_variable", ""));
                    dRoute.setWind(route.optString("wind", ""));
                    JSONArray cloudArray = route.optJSONArray("clouds");
                    if (cloudArray != null) {
                        ArrayList<Route.Step> steps = new ArrayList<>();
                        for (int j = 0; j < cloudArray.length(); j++) {
                            Route.Step step = new Route.Step();
                            // Here a non-object cloud entry is skipped silently through the null
                            // check.
                            JSONObject object = cloudArray.optJSONObject(j);
                            if (object != null) {
                                step.setCondition(object.optString("condition"));
                                step.setHeight(object.optInt("ft"));
                                steps.add(step);
                            }
                        }
                        dRoute.setClouds(steps);
                    }
                    trip.setRoute(dRoute);
                }
            }
        }
    }

    /**
     * Appends "TAF" and then one Journey per forecast. A Section of Details, one per decoded
     * group, is attached only when the decode holds a "groups" array.
     */
    final void addTafEntries(JSONObject jsonObject, ArrayList<Object> items) {
        JSONArray tafArray = jsonObject.optJSONArray("taf");
        if (tafArray != null && (tafArray.length() > 0)) {
            items.add("TAF");
            for (int i = 0; i < tafArray.length(); i++) {
                JSONObject jObject = tafArray.optJSONObject(i);
                DateFormat df = SimpleDateFormat.getInstance();
                String time = df.format(new Date(jObject.optLong("hour")));
                Journey journey = new Journey(time, jObject.optString("report"));
                items.add(journey);
                JSONObject route = jObject.optJSONObject("decode");
                if (route != null) {
                    Journey.Section section = new Journey.Section();
                    JSONArray dataArray = route.optJSONArray("groups");
                    if (dataArray != null) {
                        ArrayList<Journey.Detail> details = new ArrayList<>();
                        for (int j = 0; j < dataArray.length(); j++) {
                            JSONObject dataObject = dataArray.optJSONObject(j);
                            if (dataObject != null) {
                                String period = dataObject.optString("period", "");
                                String wind = dataObject.optString("wind", "");
                                String visibility = dataObject.optString("visibility", "");
                                String tmax = dataObject.optString("temp_max", "");
                                String tmin = dataObject.optString("temp_min", "");
                                Journey.Detail detail = new Journey.Detail();
                                detail.setPeriod(period);
                                detail.setWind(wind);
                                detail.setVisibility(visibility);
                                detail.setMaxTemperature(tmax);
                                detail.setMinTemperature(tmin);
                                details.add(detail);
                            }
                        }
                        section.setDetails(details);
                        // The heading comes from the decode's "date" field.
                        section.setHeading(route.optString("date", ""));
                        journey.setSection(section);
                    }
                }
            }
        }
    }

    /**
     * Issues a GET for the given code and hands the result to a MetarResponseListener that
     * remembers the code for reloads. Queued under RequestTag.METAR.
     */
    final void loadMetar(final String icao) {
        VolleyClient requestQueue = VolleyClient.getInstance(activity);
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET,
                "https://services.aviation-data.example/app/metar/v1/" + icao + ".json", null,
                new MetarResponseListener(this, icao), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println();
            }
        });
        // With caching off, every tap and reload goes to the network.
        request.setShouldCache(false);
        // The tag is what onDestroyView cancels.
        requestQueue.addRequest(request, RequestTag.METAR);
    }

    /**
     * Same wiring as in onActivityCreated, on a cluster manager built now that the airports have arrived; it also hides loadingBar, so onActivityCreated must have run first.
     */
    public void setupClusterManager() {
        activity.setupClusterManager();
        clusterManager = activity.getClusterManager();
        if (clusterManager != null) {
            clusterManager.setOnClusterItemClickListener(this);
            clusterManager.setOnClusterClickListener(this);
            GoogleMap map = activity.getMap();
            if (map != null) {
                map.setOnMapClickListener(null);
                map.setOnMarkerClickListener(clusterManager);
            }
            clusterManager.cluster();
            // Hidden only when a cluster manager exists; otherwise the loading bar stays visible.
            loadingBar.setVisibility(View.GONE);
        }
    }
}
