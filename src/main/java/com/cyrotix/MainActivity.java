/*
 * Hosts the main map screen and the bottom navigation that swaps overlay fragments over it.
 * onCreate asks for the map asynchronously. Once the map is ready, onMapReady styles and centers
 * it, attaches the navigation listener and starts loading airport points. The airports list,
 * clusterManager and currentFragment are shared with the fragments, which read them through the
 * getters. The load callback tells the current fragment that new points are available.
 * setupClusterManager needs the map, so it can only run after onMapReady.
 */
package com.cyrotix;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalViewBasedAlgorithm;
import com.cyrotix.map.FlightPlanFragment;
import com.cyrotix.map.MapFragment;
import com.cyrotix.map.MetarFragment;
import com.cyrotix.map.RadarFragment;
import com.cyrotix.map.RouteFragment;
import com.cyrotix.map.SubscriptionFragment;

import app.api.RequestTag;
import app.api.VolleyClient;
import app.route2.MarkerRenderer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import utiles.Utils;

public class MainActivity extends AppCompatActivity implements OnMapReadyCallback {
    private GoogleMap map;
    /**
     * Null until setupClusterManager first runs, which is why toggleClusters checks it before
     * clearing.
     */
    private ClusterManager<MapMarkerItem> clusterManager;
    private BottomNavigationView bottomNavigation;
    /**
     * Each successful airport response appends to this list rather than replacing it.
     */
    private ArrayList<MapMarkerItem> airports = new ArrayList<>();
    /**
     * Records the overlay fragment now shown, so picking the same tab again does not rebuild it.
     * The airport callback also uses it to decide which fragment to notify.
     */
    private Fragment currentFragment = null;
    /**
     * Last tab that actually opened an overlay. The more button re-checks it, and it is saved
     * across recreation.
     */
    private int selectedItemId;
    /**
     * True only on a fresh start. A restored instance reads back the saved false, so onMapReady
     * does not force the routes tab again.
     */
    private boolean firstLaunch = true;

    /**
     * Each tab branch replaces the overlay only when a different fragment type is showing. On
     * tablets it also moves guideline7: 1f for every overlay except the flight plan, which uses
     * 0.5f. Returning true shows the tapped tab as selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener createNavigationListener() {
        return new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                if (item.getItemId() == R.id.rutas) {
                    if (!(currentFragment instanceof RouteFragment)) {
                        RouteFragment fragment = new RouteFragment();
                        currentFragment = fragment;
                        selectedItemId = item.getItemId();
                        if (Utils.isTablet(MainActivity.this)) {
                            ((Guideline) findViewById(R.id.guideline7)).setGuidelinePercent(1f);
                        }
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_overlay, fragment, "routes");
                        // Only the routes transaction goes on the back stack. The other tabs
                        // replace the overlay without it.
                        transaction.addToBackStack("routes");
                        transaction.commitAllowingStateLoss();
                    }
                } else if (item.getItemId() == R.id.metar) {
                    if (!(currentFragment instanceof MetarFragment)) {
                        selectedItemId = item.getItemId();
                        MetarFragment fragment = new MetarFragment();
                        currentFragment = fragment;
                        if (Utils.isTablet(MainActivity.this)) {
                            ((Guideline) findViewById(R.id.guideline7)).setGuidelinePercent(1f);
                        }
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_overlay, fragment, "metar");
                        transaction.commit();
                    }
                } else if (item.getItemId() == R.id.radares) {
                    if (!(currentFragment instanceof RadarFragment)) {
                        selectedItemId = item.getItemId();
                        RadarFragment fragment = new RadarFragment();
                        currentFragment = fragment;
                        if (Utils.isTablet(MainActivity.this)) {
                            ((Guideline) findViewById(R.id.guideline7)).setGuidelinePercent(1f);
                        }
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_overlay, fragment, "radar");
                        transaction.commit();
                    }
                } else if (item.getItemId() == R.id.pro) {
                    if (!(currentFragment instanceof FlightPlanFragment)) {
                        selectedItemId = item.getItemId();
                        FlightPlanFragment fragment = new FlightPlanFragment();
                        currentFragment = fragment;
                        if (Utils.isTablet(MainActivity.this)) {
                            ((Guideline) findViewById(R.id.guideline7)).setGuidelinePercent(0.5f);
                        }
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_overlay, fragment, "pro");
                        transaction.commit();
                    }
                } else if (item.getItemId() == R.id.more) {
                    // The more item opens a submenu view instead of a fragment. Its click
                    // listeners are registered again on every tap, replacing the earlier ones.
                    final View submenu = findViewById(R.id.fake_submenu);
                    submenu.setVisibility(View.VISIBLE);
                    item.setChecked(false);
                    // Unchecks more and re-checks the previously selected tab, so the bar still
                    // shows the overlay that is open.
                    bottomNavigation.getMenu().findItem(selectedItemId).setChecked(true);
                    submenu.findViewById(R.id.modelos).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            item.setChecked(true);
                            selectedItemId = item.getItemId();
                            // setSelectedItemId runs this navigation listener again for the more
                            // item, which makes the submenu visible. That is why it is hidden on
                            // the following line, after this call.
                            bottomNavigation.setSelectedItemId(selectedItemId);
                            submenu.setVisibility(View.GONE);
                            if (!(currentFragment instanceof MapFragment)) {
                                MapFragment fragment = new MapFragment();
                                currentFragment = fragment;
                                if (Utils.isTablet(MainActivity.this)) {
                                    ((Guideline) findViewById(R.id.guideline7)).setGuidelinePercent(1f);
                                }
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.fragment_overlay, fragment, "mapa");
                                transaction.commit();
                            }
                        }
                    });

                    submenu.findViewById(R.id.account).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            submenu.setVisibility(View.GONE);
                            bottomNavigation.setSelectedItemId(R.id.account);
                            if (!(currentFragment instanceof SubscriptionFragment)) {
                                SubscriptionFragment fragment = new SubscriptionFragment();
                                currentFragment = fragment;
                                if (Utils.isTablet(MainActivity.this)) {
                                    ((Guideline) findViewById(R.id.guideline7)).setGuidelinePercent(1f);
                                }
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.fragment_overlay, fragment, "suscription");
                                transaction.commit();
                            }
                        }
                    });

                    // A tap on the submenu view itself, outside its two entries, only dismisses
                    // it.
                    submenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            submenu.setVisibility(View.GONE);
                        }
                    });
                    // Returning false keeps the more item from being drawn as the selected tab.
                    return false;
                }
                return true;
            }
        };
    }

    /**
     * Returns the live list, so callers see points added later by loadMetarData.
     */
    public ArrayList<MapMarkerItem> getAirports() {
        return airports;
    }

    public ClusterManager<MapMarkerItem> getClusterManager() {
        return clusterManager;
    }

    public GoogleMap getMap() {
        return this.map;
    }

    public BottomNavigationView getBottomNavigation() {
        return this.bottomNavigation;
    }

    /**
     * Builds a new ClusterManager on every call and needs map to be set already. It sizes the
     * view-based algorithm to the screen, hooks camera-idle events and adds every airport loaded
     * so far. Points loaded after this call are not added here.
     */
    public void setupClusterManager() {
        // The ic_glyph drawable is turned into a 26 by 26 bitmap that the renderer receives as its
        // marker icon.
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(Utils.drawableToBitmap(getResources().getDrawable(R.drawable.ic_glyph), 26, 26, getResources()));
        clusterManager = new ClusterManager<MapMarkerItem>(this, map);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        // The display size in pixels tells the algorithm the extent of the view it clusters
        // within.
        clusterManager.setAlgorithm(new NonHierarchicalViewBasedAlgorithm<MapMarkerItem>(width, height));
        // Clusters are recomputed each time the camera stops moving. Calling this again replaces
        // the listener of any earlier manager.
        map.setOnCameraIdleListener(clusterManager);

        MarkerRenderer renderer = new MarkerRenderer(this, map, clusterManager, descriptor);
        clusterManager.setRenderer(renderer);

        for (int i = 0; i < airports.size(); i++) {
            MapMarkerItem item = airports.get(i);
            clusterManager.addItem(item);
        }

    }

    /**
     * Fetches the airport list as JSON and turns each element of "points" into a marker item from
     * its icao, lat and lon. It then notifies the current routes or METAR fragment. Errors are
     * delivered to an empty handler, so a failed request adds nothing.
     */
    public void loadMetarData() {
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, "https://services.skyforecast.example/app/metar/v1/", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray airportsArray = response.optJSONArray("points");
                        // A response without a "points" array adds no items and notifies no
                        // fragment.
                        if (airportsArray != null) {
                            for (int i = 0; i < airportsArray.length(); i++) {
                                JSONObject airport = airportsArray.optJSONObject(i);
                                // optDouble gives NaN when lat or lon is missing.
                                MapMarkerItem item = new MapMarkerItem(airport.optString("icao"), new LatLng(airport.optDouble("lat"), airport.optDouble("lon")));
                                // The index cycles through 3, 4, 5 by position: i = 0 gives 3, i =
                                // 4 gives 4 and i = 5 gives 5.
                                item.setIndex((i % 3) + 3);
                                airports.add(item);
                            }
                            // Only these two fragment types are told about new data; the others
                            // must read the list themselves.
                            if (currentFragment instanceof RouteFragment) {
                                ((RouteFragment) currentFragment).refreshAirportsButton();
                            } else if (currentFragment instanceof MetarFragment) {
                                ((MetarFragment) currentFragment).setupClusterManager();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        // Caching is turned off, so every call goes to the network.
        request.setShouldCache(false);
        // The METAR tag lets onDestroy cancel this request.
        VolleyClient.getInstance(this).addRequest(request, RequestTag.METAR);
    }

    /**
     * true builds a fresh manager holding all loaded airports. false empties the existing manager
     * and re-clusters so its markers leave the map; it does nothing if no manager exists yet.
     */
    public void toggleClusters(boolean enable) {
        if (enable) {
            setupClusterManager();
        } else {
            if (clusterManager != null) {
                clusterManager.clearItems();
                clusterManager.cluster();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        this.map.getUiSettings().setCompassEnabled(false);
        this.map.getUiSettings().setMapToolbarEnabled(false);
        // Converts 50 dp to pixels for the top padding, which moves the map's controls and camera
        // center below that band.
        this.map.setPadding(0, (int) Utils.dpToPixels(50, getResources()), 0, 0);

        // Any night mode other than NIGHT_NO, including an undefined one, gets the dark style.
        if ((getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            this.map.setMapStyle(MapStyleOptions.
                    loadRawResourceStyle(this, R.raw.map_style));
        } else {
            this.map.setMapStyle(MapStyleOptions.
                    loadRawResourceStyle(this, R.raw.dark_map_style));
        }

        // newLatLng moves the center and keeps the current zoom.
        this.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(40.437, -3.819)));
        // The listener is attached only here, so tab taps do nothing until the map exists and the
        // fragments can use getMap.
        bottomNavigation.setOnNavigationItemSelectedListener(createNavigationListener());
        if (firstLaunch) {

            // setSelectedItemId fires the listener just set, which opens the routes overlay.
            bottomNavigation.setSelectedItemId(R.id.rutas);
        }
        // Runs on every onMapReady, so each new activity instance loads its own copy of the
        // points.
        loadMetarData();
    }


    /**
     * On the routes tab, back first collapses an expanded launch button and shows the bar again,
     * or else collapses the delete button and shows launch. If neither is expanded, the press is
     * consumed with no action. The default back runs there only when no launch button is in the
     * layout. On the radar tab, an expanded layers button is collapsed first.
     */
    @Override
    public void onBackPressed() {
        if (bottomNavigation.getSelectedItemId() == R.id.rutas) {
            FloatingActionButton launchButton = findViewById(R.id.launch);
            if (launchButton != null) {
                if (launchButton.isExpanded()) {
                    launchButton.setExpanded(false);
                    bottomNavigation.setVisibility(View.VISIBLE);
                } else if (((FloatingActionButton) findViewById(R.id.delete)).isExpanded()) {
                    ((FloatingActionButton) findViewById(R.id.delete)).setExpanded(false);
                    launchButton.show();
                }
            } else {
                super.onBackPressed();
            }
        } else if (bottomNavigation.getSelectedItemId() == R.id.radares
                && ((FloatingActionButton) findViewById(R.id.despliega_capas)).isExpanded()) {
            ((FloatingActionButton) findViewById(R.id.despliega_capas)).setExpanded(false);
            bottomNavigation.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is built with it.
        this.setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // If the layout has no map fragment, onMapReady never runs, so there is no navigation
        // listener and no airport load.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapa);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
        // This is assigned synchronously, before the map callback that uses it can run.
        bottomNavigation = findViewById(R.id.bottom_navigation);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved flag is always false, so any restored instance skips the default routes
        // selection.
        firstLaunch = savedInstanceState.getBoolean("first");
        selectedItemId = savedInstanceState.getInt("selected");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("first", false);
        outState.putInt("selected", selectedItemId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The airports request would otherwise hold this activity until it answers.
        VolleyClient.getInstance(this).cancelAll(RequestTag.METAR);
    }
}
