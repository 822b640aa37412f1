/*
 * Drives a four-page flight-plan wizard with these steps: pick departure and destination
 * aerodromes with a day and time, set the default level and speed, build the route from beacons,
 * airways and typed coordinates, then request a report. Text watchers debounce typing through the
 * shared searchTimer and the suppressWatchers flag. SearchApi answers arrive in onSearchResult,
 * which turns them into chips, map markers and entries in the RouteEditor. Chips in routeChips
 * mirror flightPlan.getItems() index for index, ahead of one trailing child that the removal code
 * leaves in place, so inserts and removals must touch both together. updateMap redraws the route
 * line from the markers after each change.
 */
package com.cyrotix.map;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyrotix.FlightRoute;
import com.cyrotix.MainActivity;
import com.cyrotix.R;
import com.cyrotix.ResultadoActivity;

import app.api.RouteApi;
import app.api.RouteListener;
import app.api.SearchApi;
import app.api.SearchListener;
import app.api.SearchType;
import app.route.Item;
import app.route.Route;
import app.route.RouteEditor;
import app.route.Waypoint;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;
import org.threeten.bp.temporal.ChronoUnit;

import utiles.SeparatorDecoration;
import utiles.Utils;

/**
 * Implements both listener interfaces, so SearchApi answers land in onSearchResult and the report
 * request answers in onRouteResult.
 */
public class FlightPlanFragment extends Fragment implements SearchListener, RouteListener {
    private AutoCompleteTextView departureEdit;
    private AutoCompleteTextView destinationEdit;
    private ViewPager2 pager;
    /**
     * Set in onAttach. Map access, UI-thread hops and view lookups outside the pager all go
     * through it, so the fragment only works while attached to a MainActivity.
     */
    MainActivity activity;
    private SearchApi searcher;
    /**
     * A single timer shared by every text watcher, ChangeSearchWatcher included. A keystroke in
     * any watched field cancels whatever search is pending, and afterTextChanged replaces it with
     * a new Timer.
     */
    Timer searchTimer;
    private AutoCompleteTextView routeEdit;
    private AutoCompleteTextView changeEdit;
    private AutoCompleteTextView changeLevelEdit;
    private AutoCompleteTextView changeSpeedEdit;
    private EditText  levelEdit;
    private EditText speedEdit;
    private EditText trackEdit;
    private EditText sidEdit;
    private ChipGroup routeChips;
    /**
     * Departure time from the planning page, prefilled with the current time plus ten minutes.
     * generateReport appends hour and minute, zero padded, to date.
     */
    private int hour;
    private int minute;
    /**
     * Departure day as yyyyMMdd, set from the spinner's choice of today, tomorrow or the day
     * after.
     */
    private String date;
    /**
     * Holds departure, destination, routes, ordered items and map markers. It is replaced by a
     * fresh RouteEditor in setupPager and again when the user confirms clearing the route.
     */
    private RouteEditor flightPlan;
    /**
     * Waypoint whose level and speed the change fields edit. It is set from the change dropdown, a
     * chip tap or a leading '/' in the route field, and applyWaypointChanges reads it.
     */
    private Waypoint selectedWaypoint;
    /**
     * Default cruising speed and level codes, replaced only by valid input on the settings page.
     * New waypoints are stamped with them, and both ends of the report always use them.
     */
    private String defaultSpeed = "N0450";
    private String defaultLevel = "F360";
    /**
     * Level and speed of the waypoint a route search starts from, kept so beacons appended after
     * that route get the same values. Empty until such a search, so the report gives the defaults.
     */
    String lastLevel = "";
    String lastSpeed = "";
    /**
     * Raised around setText calls made by the code itself, so afterTextChanged does not schedule a
     * search for that text. onTextChanged still runs while it is raised and cancels any pending
     * timer.
     */
    boolean suppressWatchers = false;
    /**
     * Current route line. updateMap removes it and draws a new one on each call, so only one is
     * ever on the map.
     */
    private Polyline routeOverlay;
    /**
     * Group of views for editing a waypoint's level and speed. It is revealed once a waypoint has
     * been picked from an airway.
     */
    private View levelChangeGroup;

    /**
     * Each call builds a new ChangeSearchWatcher, which reaches back into this fragment's timer,
     * flag and searchWaypoints.
     */
    private TextWatcher createChangeWatcher() {
        return new ChangeSearchWatcher(this);
    }

    /**
     * Supplies the four wizard pages. The view type equals the position, so each page gets its own
     * layout and binder, and binding a page assigns the fragment's view fields for that page.
     */
    private class StepsAdapter extends RecyclerView.Adapter<StepsAdapter.StepViewHolder> {

        @Override
        public void onBindViewHolder(StepViewHolder holder, int position) {
            if (position == 0) {
                bindPlanningStep(holder);
            } else if (position == 1) {
                bindSettingsStep(holder);
            } else if (position == 2) {
                bindRouteStep(holder);
            } else if (position == 3) {
                bindReportStep(holder);
            }
        }

        @Override
        public StepViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any view type other than 0, 1 or 2 falls through to the report layout.
            if (viewType == 0) {
                return new StepViewHolder(getLayoutInflater().inflate(R.layout.pro_step_1, parent, false));
            } else if (viewType == 1) {
                return new StepViewHolder(getLayoutInflater().inflate(R.layout.pro_step_2, parent, false));
            } else if (viewType == 2) {
                return new StepViewHolder(getLayoutInflater().inflate(R.layout.pro_step_3, parent, false));
            } else {
                return new StepViewHolder(getLayoutInflater().inflate(R.layout.pro_step_4, parent, false));
            }
        }

        @Override
        public int getItemCount() {
            // Fixed at four pages: planning, settings, route and report.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        class StepViewHolder extends RecyclerView.ViewHolder {
            StepViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Called from onActivityCreated after searcher has been created. It starts a fresh RouteEditor
     * and wires the map toggle and the clear button.
     */
    private void setupPager() {
        pager = findView(R.id.pager);
        pager.addItemDecoration(new SeparatorDecoration(activity));
        // Swiping is turned off, so pages change only through the next and previous buttons, and
        // those check their inputs first.
        pager.setUserInputEnabled(false);
        StepsAdapter adapter = new StepsAdapter();
        pager.setAdapter(adapter);
        // Starts from an empty map, so no marker or line from an earlier plan stays visible.
        if (activity.getMap() != null) {
            activity.getMap().clear();
        }
        flightPlan = new RouteEditor();
        FloatingActionButton configChan = findView(R.id.map_change);
        // The map toggle button may be absent from the layout. When present, it hides or shows the
        // pager together with the clear button.
        if (configChan != null) {
            configChan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pager.getVisibility() == View.VISIBLE) {
                        pager.setVisibility(View.GONE);
                        findView(R.id.clear).setVisibility(View.GONE);
                    } else {
                        pager.setVisibility(View.VISIBLE);
                        findView(R.id.clear).setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        findView(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ThemeOverlay_MaterialComponents_Dialog_Alert);
                builder.setTitle("Clear Route");
                builder.setMessage("Are you sure to clear your route? All the settings will be deleted.");

                builder.setPositiveButton("Clear", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A new adapter rebinds all four pages, creating their fields and
                        // listeners afresh. The map and the RouteEditor restart empty.
                        pager.setAdapter(new StepsAdapter());
                        if (activity.getMap() != null) {
                            activity.getMap().clear();
                        }
                        flightPlan = new RouteEditor();
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                final AlertDialog dialog = builder.create();
                // The dialog's buttons are only available once it is shown, so their colours are
                // set in the show listener.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setBackgroundColor(Color.WHITE);
                        b.setTextColor(getResources().getColor(R.color.azul));
                        Button n = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        n.setBackgroundColor(Color.WHITE);
                        n.setTextColor(getResources().getColor(R.color.azul));

                    }
                });

                dialog.show();
            }
        });
    }

    /**
     * Debounces the route field like the other watchers. Unless suppressed, processRouteInput runs
     * on the UI thread 200 ms after the last edit.
     */
    private TextWatcher createRouteWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchTimer != null ) {
                    searchTimer.cancel();
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (!suppressWatchers) {
                    searchTimer = new Timer();
                    searchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The text is read when the task fires, so it reflects the
                                    // field at that moment rather than at the keystroke.
                                    final String value = editable.toString();
                                    processRouteInput(value);
                                }
                            });
                        }
                    }, 200);
                }
            }
        };
    }

    /**
     * Sends one route-field entry down one of three paths. A coordinate accepted by
     * Utils.isDmsCoordinate becomes a direct waypoint. Text starting with '/' opens the last
     * waypoint for editing. Anything else, empty text included, goes to handleSearch. Clicking the
     * field also calls this with its current text.
     */
    private void processRouteInput(String value) {
        if (value.isEmpty() || !Utils.isDmsCoordinate(value)) {
            if (!value.isEmpty() && value.charAt(0) == '/') {
                showSelectedWaypoint();
            } else {
                handleSearch(value);
            }
        } else {
            // With a route already started, a coordinate may only follow a DCT segment. It joins
            // that segment, and a new DCT chip is appended so the next point can again follow
            // directly.
            if (flightPlan.getSelectedWaypoint() != null) {
                Route route = flightPlan.getLastRoute();
                if (route != null && route.getCode().equals("DCT")) {
                    LatLng coord = parseCoordinates(value);
                    Waypoint wp = new Waypoint(value, value, "", "", "", coord);
                    wp.setLevel(defaultLevel);
                    wp.setSpeed(defaultSpeed);
                    addWaypointChip(wp, -1, false);
                    route.getWaypoints().add(wp);
                    route.setWaypointSelected(wp, true);
                    // This new DCT route goes into the chips and items only, not through
                    // flightPlan.addRoute.
                    addRouteChip(new Route("DCT", "DCT", "DCT", new ArrayList<>()), -1);
                    // The false argument clears the field without filtering the dropdown. The
                    // route watcher still fires, since suppressWatchers is not raised here.
                    routeEdit.setText("", false);
                } else {
                    routeEdit.setError("Not previous DCT");
                }
            } else {
                // As the first point of the route, the coordinate becomes the selected waypoint
                // and seeds a new DCT route. The plan registers that route with the waypoint's
                // level and speed, which here are the defaults.
                LatLng coord = parseCoordinates(value);
                Waypoint wp = new Waypoint(value, value, "", "", "", coord);
                wp.setLevel(defaultLevel);
                wp.setSpeed(defaultSpeed);
                addWaypointChip(wp, -1, false);
                flightPlan.setSelectedWaypoint(wp);
                wp.setSelected(true);
                Route r = new Route("DCT", "DCT", "DCT", new ArrayList<>());

                // The waypoint chip goes in before the DCT chip, so the items read [point, DCT] in
                // that order.
                addRouteChip(r, -1);

                r.getWaypoints().add(wp);
                flightPlan.addRoute(r, wp.getLevel(), wp.getSpeed());
                routeEdit.setText("", false);
            }
        }
    }

    /**
     * Reached through a leading '/'. If the plan's last item is a waypoint, it becomes
     * selectedWaypoint, its code fills the change field, and focus moves to the speed field with
     * the defaults as hints. The flag keeps both setText calls from starting searches.
     */
    private void showSelectedWaypoint() {
        Object obj = flightPlan.getLastItem();
        if (obj instanceof Waypoint) {
            if (changeEdit != null) {
                suppressWatchers = true;
                Waypoint wp = (Waypoint) obj;
                changeEdit.setText(wp.getCode());
                routeEdit.setText("", false);
                selectedWaypoint = wp;
                suppressWatchers = false;
                changeSpeedEdit.requestFocus();
                changeSpeedEdit.setHint(defaultSpeed);
                changeLevelEdit.setHint(defaultLevel);
            }
        }
    }

    /**
     * Fills the change field's dropdown with the plan's ordered waypoints, read as Waypoint, and
     * picking one selects it for editing. It is reached from a click on the change field and,
     * after the debounce, through SearchRunnable.
     */
    final void searchWaypoints(Editable editable) {
        String value = editable.toString();
        ArrayList<Object> waypoints = flightPlan.getOrderedWaypoints();
        ArrayList<Object> filter = new ArrayList<>();
        if (value.isEmpty()) {
            filter.addAll(waypoints);
        } else {
            for (Object waypoint : waypoints) {
                // Only the input is upper-cased before matching, so typing ab keeps a waypoint
                // whose code contains AB.
                if (((Waypoint) waypoint).getCode().contains(value.toUpperCase())) {
                    filter.add(waypoint);
                }
            }
        }
        // A new adapter and item listener are installed on each call, replacing the previous ones.
        AerodromeAdapter adapter = new AerodromeAdapter(activity, filter);
        changeEdit.setAdapter(adapter);
        changeEdit.showDropDown();
        changeEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                suppressWatchers = true;
                // The picked item comes from the adapter, which holds exactly the filtered list
                // passed in.
                selectedWaypoint = (Waypoint) changeEdit.getAdapter().getItem(position);
                changeEdit.setText(selectedWaypoint.getCode());
                changeSpeedEdit.requestFocus();
                changeSpeedEdit.setHint(defaultSpeed);
                changeLevelEdit.setHint(defaultLevel);
                suppressWatchers = false;
            }
        });
    }

    /**
     * Chooses what the typed text searches for from the plan's state. No selected waypoint: a
     * beacon near the departure. A selected waypoint but no routes: an airway from it. A non-DCT
     * airway last: a pick among its remaining waypoints. A DCT last: a beacon near the latest
     * selected point. A waypoint last: an airway from it.
     */
    private void handleSearch(String value) {
        Waypoint lastPoint = flightPlan.getSelectedWaypoint();
        if (lastPoint == null) {
            // Until a departure is chosen, nothing is searched.
            if (flightPlan.getDeparture() != null) {
                searcher.searchBeacon(value.toUpperCase(), flightPlan.getDeparture().getPosition());
            }
        } else if (flightPlan.getRoutes().isEmpty()) {
            // Saved so that onSearchResult can give beacons added after this airway the starting
            // waypoint's level and speed.
            lastLevel = lastPoint.getLevel();
            lastSpeed = lastPoint.getSpeed();
            searcher.searchRoute(value.toUpperCase(), lastPoint.getCode(), lastPoint.getPosition());
        } else {
            Object lastItem = flightPlan.getLastItem();
            if (lastItem instanceof Route) {
                if (!((Route) lastItem).getCode().equals("DCT")) {
                    Route lastRoute = flightPlan.getLastRoute();
                    Waypoint lastSelected = lastRoute.getLastSelected();
                    ArrayList<Waypoint> wps = lastRoute.getWaypoints();
                    final ArrayList<Object> filter = new ArrayList<>();
                    int first = 0;
                    // When the airway has a direction, the list starts at the last selected
                    // waypoint, so points behind it are not offered, and the loop keeps the
                    // highest index whose key matches. Without a direction, every waypoint of the
                    // airway is offered.
                    if (lastRoute.getDirection() != null) {
                        for (int i = 0; i < wps.size(); i++) {
                            if (wps.get(i).getKey().equals(lastSelected.getKey())) {
                                first = i;
                            }
                        }
                    }
                    // Empty text lists every remaining waypoint. Otherwise a waypoint matches when
                    // its code, name or key contains the upper-cased text.
                    for (int i = first; i < wps.size(); i++) {
                        Waypoint wp = wps.get(i);
                        if (value.isEmpty()) {
                            filter.add(wp);
                        } else {
                            if (wp.getCode().contains(value.toUpperCase())
                                    || wp.getName().contains(value.toUpperCase())
                                    || wp.getKey().contains(value.toUpperCase())) {
                                filter.add(wp);
                            }
                        }
                    }

                    // A single match is taken at once. It is marked selected on the airway,
                    // stamped with the defaults and given a chip, and performClick reruns
                    // processRouteInput on the now-empty field to offer the next choices. Several
                    // matches go to a dropdown that does the same on pick; no match leaves things
                    // unchanged.
                    if (filter.size() == 1) {
                        Waypoint point = (Waypoint) filter.get(0);
                        lastRoute.setWaypointSelected(point, true);
                        point.setSpeed(defaultSpeed);
                        point.setLevel(defaultLevel);
                        routeEdit.setText("");
                        addWaypointChip(point, -1, false);
                        // The level and speed editor appears once a point has been picked from an
                        // airway.
                        if (levelChangeGroup.getVisibility() == View.GONE) {
                            levelChangeGroup.setVisibility(View.VISIBLE);
                        }
                        routeEdit.performClick();

                    } else if (filter.size() > 1) {
                        AerodromeAdapter aa = new AerodromeAdapter(activity, filter);
                        routeEdit.setAdapter(aa);
                        routeEdit.showDropDown();
                        routeEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Waypoint point = (Waypoint) filter.get(position);
                                lastRoute.setWaypointSelected(point, true);
                                point.setSpeed(defaultSpeed);
                                point.setLevel(defaultLevel);
                                addWaypointChip(point, -1, false);
                                if (levelChangeGroup.getVisibility() == View.GONE) {
                                    levelChangeGroup.setVisibility(View.VISIBLE);
                                }
                                routeEdit.setText("");
                                routeEdit.performClick();
                            }
                        });
                    }
                } else {
                    // After a DCT segment, the beacon is searched near the last selected waypoint
                    // of the newest route that has one. Each newer route without one issues its
                    // own search around the departure first, and done stops further searches once
                    // a route with a selected point is reached.
                    ArrayList<Route> routes = flightPlan.getRoutes();
                    boolean done = false;
                    for (int i = routes.size() - 1; i >= 0; i--) {
                        if (!done) {
                            Waypoint lastSelected = routes.get(i).getLastSelected();
                            if (lastSelected != null) {
                                searcher.searchBeacon(value, lastSelected.getPosition());
                                done = true;
                            } else {
                                searcher.searchBeacon(value.toUpperCase(), flightPlan.getDeparture().getPosition());
                            }
                        }
                    }
                }
            } else if (lastItem instanceof Waypoint) {
                // A waypoint last in the plan starts the next airway and carries its level and
                // speed forward in lastLevel and lastSpeed.
                Waypoint lastWaypoint = (Waypoint) lastItem;
                lastLevel = lastWaypoint.getLevel();
                lastSpeed = lastWaypoint.getSpeed();
                searcher.searchRoute(value.toUpperCase(), lastWaypoint.getCode(), lastWaypoint.getPosition());
            }
        }
    }


    /**
     * Relabels a chip with the key, or the code when the key is empty, followed by speed and
     * level. Key ABC at N0450 and F360 reads ABC/N0450F360.
     */
    private void updateChipLabel(Chip chip, Waypoint wp) {
        String desc = wp.getKey().isEmpty() ? wp.getCode() : wp.getKey();
        desc += "/" + wp.getSpeed() + wp.getLevel();
        chip.setText(desc);
    }

    /**
     * Converts a coordinate string into decimal degrees by fixed character positions. Seven
     * characters are read as whole degrees: 40N003W gives 40 and -3. Any other length is read as
     * degrees and minutes: 4030N00345W gives 40 + 30/60 = 40.5 and -(3 + 45/60) = -3.75. Only N
     * counts as north and only W as west; any other letter gives south or east.
     */
    private LatLng parseCoordinates(String value) {
        value = value.toUpperCase();
        if (value.length() == 7) {
            double lat = Double.valueOf(value.substring(0, 2));
            lat *= value.charAt(2) == 'N' ? 1 : -1;
            double longitud = Double.valueOf(value.substring(3, 6));
            longitud *= value.charAt(6) == 'W' ? -1 : 1;
            return new LatLng(lat, longitud);
        } else {
            double lat = Double.valueOf(value.substring(2, 4)) / 60f;
            lat += Double.valueOf(value.substring(0, 2));
            lat *= value.charAt(4) == 'N' ? 1 : -1;
            double longitud = Double.valueOf(value.substring(8, 10)) / 60f;
            longitud += Double.valueOf(value.substring(5, 8));
            longitud *= value.charAt(10) == 'W' ? -1 : 1;
            return new LatLng(lat, longitud);
        }
    }

    /**
     * The report lists departure, detour points, then destination. Both ends always carry the
     * default level and speed converted to feet and knots.
     */
    private void generateReport() {
        // Builds a FlightRoute from the plan and sends it through RouteApi; the answer comes back
        // in onRouteResult. Departure and destination are read without null checks, so both must
        // be set before this runs.
        FlightRoute req = new FlightRoute();
        //Detalles origen
        Waypoint wpOriginWp = flightPlan.getDeparture();
        FlightRoute.Waypoint wpOrigen = new FlightRoute.Waypoint();
        wpOrigen.setLabel(wpOriginWp.getKey());
        wpOrigen.setPosition(wpOriginWp.getPosition());
        // Converted once and reused for the destination. Utils turns the level code into feet and
        // the speed code into knots.
        String defaultAltitude = String.valueOf(Utils.parseAltitudeFt(defaultLevel));
        String defaultSpeedKnots = String.valueOf(Utils.parseSpeedKnots(defaultSpeed));
        wpOrigen.setAltitude(defaultAltitude);
        wpOrigen.setSpeed(defaultSpeedKnots);
        wpOrigen.setNote(wpOriginWp.getName());
        req.getWaypoints().add(wpOrigen);

        //Detalles ruta
        ArrayList<Object> detourPoints = flightPlan.getDetourPoints();
        for (int i = 0; i < detourPoints.size(); i++) {
            // Each detour point is cast to Waypoint, so the list may hold waypoints only.
            Waypoint wpDetour = (Waypoint) detourPoints.get(i);
            FlightRoute.Waypoint wp = new FlightRoute.Waypoint();
            wp.setPosition(wpDetour.getPosition());
            wp.setNote(wpDetour.getCode());
            wp.setLabel(wpDetour.getKey());

            // Detour points without a speed or level get the default written back onto the
            // waypoint itself.
            if (wpDetour.getSpeed().isEmpty()) {
                wpDetour.setSpeed(defaultSpeed);
            }
            if (wpDetour.getLevel().isEmpty()) {
                wpDetour.setLevel(defaultLevel);
            }
            // Conversion reads the waypoint's codes after the fallback above, so every detour
            // point carries numbers.
            wp.setSpeed(String.valueOf(Utils.parseSpeedKnots(wpDetour.getSpeed())));
            wp.setAltitude(String.valueOf(Utils.parseAltitudeFt(wpDetour.getLevel())));
            wp.setNote(wpDetour.getName());
            req.getWaypoints().add(wp);
        }

        //Detalles Destino
        Waypoint fWp = flightPlan.getDestination();
        FlightRoute.Waypoint wpDest = new FlightRoute.Waypoint();
        wpDest.setLabel(fWp.getKey());
        wpDest.setPosition(fWp.getPosition());
        wpDest.setAltitude(defaultAltitude);
        wpDest.setSpeed(defaultSpeedKnots);
        wpDest.setNote(fWp.getName());
        req.getWaypoints().add(wpDest);

        // Hours and minutes below 10 get a leading zero, so the name is date followed by four
        // digits; 7:05 gives date plus 0705.
        String departure = date + (hour < 10 ? "0" + hour : hour) + (minute < 10 ? "0" + minute : minute);
        req.setName(departure);
        // Passing this makes the fragment the RouteListener for the reply.
        RouteApi api = new RouteApi(this, activity);
        api.requestRoute(req);
    }

    @Override
    public void onRouteResult(SearchType type, String result, boolean error) {
        findView(R.id.generating_report).setVisibility(View.GONE);
        if (!error) {
            Intent intent = new Intent(activity, ResultadoActivity.class);
            intent.putExtra("data", result);
            startActivity(intent);
        }
    }

    /**
     * Choosing a departure clears the whole plan, so any route built earlier is dropped. Only the
     * newest departure marker is kept.
     */
    private void selectDeparture(int index, ArrayList<Object> arrayList) {
        // Shows the chosen aerodrome with a check mark and stores it as departure. Watchers are
        // suppressed meanwhile, so the text change does not start another aerodrome search. Focus
        // then moves to the destination field, and a draggable takeoff marker is placed.
        suppressWatchers = true;
        Waypoint wp = (Waypoint) arrayList.get(index);
        departureEdit.setText(wp.getCode());
        AppCompatImageView check = findView(R.id.check_1);
        check.setVisibility(View.VISIBLE);
        check.setImageResource(R.drawable.check);
        TextView textView = findView(R.id.departure_name);
        textView.setText(wp.getName());
        flightPlan.clear();
        flightPlan.setDeparture(wp);
        suppressWatchers = false;
        destinationEdit.requestFocus();

        MarkerOptions mo = new MarkerOptions();
        mo.position(wp.getPosition());
        mo.draggable(true);
        androidx.vectordrawable.graphics.drawable.VectorDrawableCompat icon = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(activity.getResources(), R.drawable.takeoff, activity.getTheme());
        if (icon != null) {
            // In night or undefined UI mode, the icon is tinted white before being drawn as a 22
            // by 22 bitmap through Utils.
            if ((activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_NO) {
                icon.setTintList(ColorStateList.valueOf(Color.WHITE));
            }
            mo.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(Utils.drawableToBitmap(icon, 22, 22, activity.getResources())));
        }
        Marker marker = activity.getMap().addMarker(mo);

        // The previous departure overlay goes through remove() before being replaced, so the plan
        // references at most one.
        if (flightPlan.getDepartureOverlay() != null) {
            flightPlan.getDepartureOverlay().remove();
        }
        flightPlan.setDepartureOverlay(marker);
        // Redraws the line so it now starts at the new departure marker.
        updateMap();
    }

    /**
     * Mirrors selectDeparture for the destination. It also clears the plan.
     */
    private void selectDestination(int index, ArrayList<Object> arrayList) {
        // Follows the same steps as selectDeparture, with the landing icon, but leaves focus where
        // it is.
        suppressWatchers = true;
        Waypoint wp = (Waypoint) arrayList.get(index);
        destinationEdit.setText(wp.getCode());
        AppCompatImageView check = findView(R.id.check_2);
        check.setVisibility(View.VISIBLE);
        check.setImageResource(R.drawable.check);
        TextView textView = findView(R.id.destination_name);
        textView.setText(wp.getName());
        flightPlan.clear();
        flightPlan.setDestination(wp);
        suppressWatchers = false;

        MarkerOptions mo = new MarkerOptions();
        mo.position(wp.getPosition());
        mo.draggable(true);
        androidx.vectordrawable.graphics.drawable.VectorDrawableCompat icon = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(activity.getResources(), R.drawable.flight_land, activity.getTheme());
        if (icon != null) {
            if ((activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_NO) {
                icon.setTintList(ColorStateList.valueOf(Color.WHITE));
            }
            mo.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(Utils.drawableToBitmap(icon, 22, 22, activity.getResources())));
        }
        Marker marker = activity.getMap().addMarker(mo);
        if (flightPlan.getDestinationOverlay() != null) {
            flightPlan.getDestinationOverlay().remove();
        }
        flightPlan.setDestinationOverlay(marker);
        // Redraws the line so it now ends at the new destination marker.
        updateMap();

    }

    /**
     * Wires the first page. The aerodrome fields search after typing, the spinner picks the day,
     * the time button opens a picker, and next moves on only once both aerodromes are set.
     */
    private void bindPlanningStep(StepsAdapter.StepViewHolder holder) {
        departureEdit = holder.itemView.findViewById(R.id.edit_departure);
        destinationEdit = holder.itemView.findViewById(R.id.edit_destination);
        departureEdit.addTextChangedListener(createSearchWatcher(SearchType.DEPARTURE));
        destinationEdit.addTextChangedListener(createSearchWatcher(SearchType.DESTINATION));
        // Today, tomorrow and the day after come from the same instant in the system zone. The
        // spinner shows them localized and upper-cased, while date keeps the yyyyMMdd form of the
        // selected one.
        Instant instant = Instant.ofEpochMilli(System.currentTimeMillis());
        ZonedDateTime today = ZonedDateTime.ofInstant(instant, ZoneId.systemDefault());
        ZonedDateTime tomorrow = ZonedDateTime.ofInstant(instant.plus(1, ChronoUnit.DAYS), ZoneId.systemDefault());
        ZonedDateTime afterTomorrow = ZonedDateTime.ofInstant(instant.plus(2, ChronoUnit.DAYS), ZoneId.systemDefault());
        String todayText = today.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)).toUpperCase();
        String tomorrowText = tomorrow.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)).toUpperCase();
        String afterTomorrowText = afterTomorrow.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)).toUpperCase();
        // Preset to today, matching the spinner's first entry before any selection.
        date = today.format(DateTimeFormatter.ofPattern("yyyyMMdd")).toUpperCase();

        Spinner spinner = holder.itemView.findViewById(R.id.spinner2);
        String[] values = {todayText, tomorrowText, afterTomorrowText};
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter(activity, android.R.layout.simple_list_item_1, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Spinner positions 0, 1 and 2 map to today, tomorrow and the day after; any other
                // index also gives the day after.
                if (i == 0) {
                    date = today.format(DateTimeFormatter.ofPattern("yyyyMMdd")).toUpperCase();
                } else if (i == 1) {
                    date = tomorrow.format(DateTimeFormatter.ofPattern("yyyyMMdd")).toUpperCase();
                } else {
                    date = afterTomorrow.format(DateTimeFormatter.ofPattern("yyyyMMdd")).toUpperCase();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        final Button button = holder.itemView.findViewById(R.id.date_select2);
        // The prefilled time is ten minutes from now. Only the minute is padded on the label, so
        // hour 9 and minute 5 show as 9:05.
        ZonedDateTime hoy = today.plus(10, ChronoUnit.MINUTES);
        hour = hoy.getHour();
        minute = hoy.getMinute();

        if (minute < 10) {
            button.setText(hour + ":0" + minute);
        } else {
            button.setText(hour + ":" + minute);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the stored time in 12-hour mode (last argument false) and
                // writes the choice back into hour and minute.
                TimePickerDialog tpd = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int h, int m) {
                        hour = h;
                        minute = m;
                        if (minute < 10) {
                            button.setText(hour + ":0" + minute);
                        } else {
                            button.setText(hour + ":" + minute);
                        }
                    }
                }, hour, minute, false);
                tpd.show();

            }
        });
        View next = holder.itemView.findViewById(R.id.next1);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each missing aerodrome field shakes, and both must be set before the pager moves
                // to the settings page.
                if (flightPlan.getDeparture() == null) {
                    departureEdit.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake));
                }
                if (flightPlan.getDestination() == null) {
                    destinationEdit.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake));
                }
                if (flightPlan.getDestination() != null && flightPlan.getDeparture() != null) {
                    pager.setCurrentItem(1, true);
                }
            }
        });
    }

    /**
     * Wires the second page. The fields start at the current defaults, and next validates them,
     * stores them in the plan and re-stamps waypoints that still carry the old defaults.
     */
    private void bindSettingsStep(StepsAdapter.StepViewHolder holder) {
        speedEdit = holder.itemView.findViewById(R.id.edit_cruising_speed);
        levelEdit = holder.itemView.findViewById(R.id.edit_level);
        levelEdit.setText(defaultLevel);
        speedEdit.setText(defaultSpeed);
        trackEdit = holder.itemView.findViewById(R.id.edit_trackd);
        sidEdit = holder.itemView.findViewById(R.id.edit_sid);
        // A tap is forwarded as a long click, so whatever long-press behaviour these views have
        // also answers a plain tap.
        holder.itemView.findViewById(R.id.info_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performLongClick();
            }
        });
        holder.itemView.findViewById(R.id.info_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performLongClick();
            }
        });
        View next = holder.itemView.findViewById(R.id.next2);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old defaults are captured before validation, so waypoints still equal to
                // them can be found afterwards.
                String oldLevel = defaultLevel;
                String oldSpeed = defaultSpeed;
                String level = levelEdit.getText().toString().toUpperCase();
                // Invalid input keeps the previous default and shows an error.
                if (Utils.isAltitudeCode(level)) {
                    flightPlan.setLevel(level);
                    defaultLevel = level;
                } else {
                    levelEdit.setError("Not valid level");
                }
                String speed = speedEdit.getText().toString().toUpperCase();
                if (Utils.isSpeedCode(speed)) {
                    flightPlan.setSpeed(speed);
                    defaultSpeed = speed;
                } else {
                    speedEdit.setError("Not valid speed");
                }
                // The SID and track texts are stored in the plan as caption and hint without any
                // check.
                flightPlan.setCaption(sidEdit.getEditableText().toString());
                flightPlan.setHint(trackEdit.getText().toString());

                // Walks the ordered waypoints from the start and updates each one that still holds
                // both old defaults. The first that differs ends the loop by setting i to size.
                // With old F360 and N0450 and a new level of F380, points at F360, F360 and F340,
                // all at N0450, become F380, F380 and F340.
                ArrayList<Object> items = flightPlan.getOrderedWaypoints();
                if (!items.isEmpty()) {
                    int size = items.size();
                    for (int i = 0; i < size; i++) {
                        Waypoint wp = (Waypoint) items.get(i);
                        if (wp.getLevel().equals(oldLevel) && wp.getSpeed().equals(oldSpeed)) {
                            wp.setLevel(defaultLevel);
                            wp.setSpeed(defaultSpeed);
                        } else {
                            i = size;
                        }
                    }
                }

                // The pager advances only when the plan holds both a level and a speed, which an
                // earlier valid entry may have supplied.
                if (!flightPlan.getLevel().isEmpty() && !flightPlan.getSpeed().isEmpty()) {
                    pager.setCurrentItem(2, true);
                }

            }
        });
        View previous = holder.itemView.findViewById(R.id.previous2);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0, true);
            }
        });
    }

    /**
     * Wires the third page: the route field, the chip group, the change field with its dropdown,
     * the add button that applies level and speed edits, and the navigation buttons.
     */
    private void bindRouteStep(StepsAdapter.StepViewHolder holder) {
        routeEdit = holder.itemView.findViewById(R.id.edit_rute);
        routeEdit.addTextChangedListener(createRouteWatcher());
        routeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap processes the current text at once, without the 200 ms delay. performClick
                // calls elsewhere rely on this to refresh the suggestions after each pick.
                processRouteInput(routeEdit.getText().toString());
            }
        });
        routeChips = holder.itemView.findViewById(R.id.chip_group);

        changeEdit = holder.itemView.findViewById(R.id.edit_change);
        changeEdit.addTextChangedListener(createChangeWatcher());
        changeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the change field lists the matching waypoints right away.
                searchWaypoints(changeEdit.getText());
            }
        });
        final View add = holder.itemView.findViewById(R.id.aniadir);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyWaypointChanges();
            }
        });
        changeLevelEdit = holder.itemView.findViewById(R.id.edit_change_level);
        changeSpeedEdit = holder.itemView.findViewById(R.id.edit_change_speed);
        levelChangeGroup = holder.itemView.findViewById(R.id.group_level_change);
        View next = holder.itemView.findViewById(R.id.next3);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(3, true);
            }
        });

        View previous = holder.itemView.findViewById(R.id.previous3);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1, true);
            }
        });

    }

    /**
     * Wires the fourth page. The generate button shows the progress view before requesting the
     * report, and onRouteResult hides it again.
     */
    private void bindReportStep(StepsAdapter.StepViewHolder holder) {
        holder.itemView.findViewById(R.id.next4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findView(R.id.generating_report).setVisibility(View.VISIBLE);
                generateReport();
            }
        });

        holder.itemView.findViewById(R.id.previous4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(2, true);
            }
        });
    }

    /**
     * Applies the change fields to selectedWaypoint. A non-empty level or speed counts as a change
     * only when it passes the Utils format check and differs from the current value; a wrong
     * format just sets an error. Nothing happens while no waypoint is selected.
     */
    private void applyWaypointChanges() {
        if (selectedWaypoint != null) {
            // The waypoint is marked selected even when no field changes.
            selectedWaypoint.setSelected(true);
            String oldLevel = selectedWaypoint.getLevel();
            String oldSpeed = selectedWaypoint.getSpeed();
            boolean changes = false;
            Editable level = changeLevelEdit.getText();
            Editable speed = changeSpeedEdit.getText();
            if (level != null && !level.toString().isEmpty()) {
                String value = level.toString().toUpperCase();
                if (Utils.isAltitudeCode(value)) {
                    if (!oldLevel.equals(value)) {
                        selectedWaypoint.setLevel(value);
                        changes = true;
                    }
                } else {
                    changeLevelEdit.setError("Wrong format");
                }
            }
            if (speed != null && !speed.toString().isEmpty()) {
                String sp = speed.toString().toUpperCase();
                if (Utils.isSpeedCode(sp)) {
                    if (!oldSpeed.equals(sp)) {
                        selectedWaypoint.setSpeed(sp);
                        changes = true;
                    }
                } else {
                    changeSpeedEdit.setError("Wrong format");
                }
            }

            //Si hay cambios fijar valores en todos los siguientes
            if (changes) {
                // Walks the routes in order. After selectedWaypoint is met, found by identity,
                // each following waypoint that still had its old speed and level takes the new
                // ones, and the first that differs sets it, which stops both loops. Raising A from
                // F360 to F380 carries followers B and C at F360 along; D at F340 ends the walk.
                ArrayList<Route> routes = flightPlan.getRoutes();
                boolean found = false;
                boolean it = false;
                for (int i = 0, size = routes.size(); i < size && !it; i++) {
                    Route original = routes.get(i);
                    ArrayList<Waypoint> wps = original.getWaypoints();
                    for (int j = 0; j < wps.size() && !it; j++) {
                        Waypoint w = wps.get(j);
                        if (found) {
                            if (w.getSpeed().equals(oldSpeed) && w.getLevel().equals(oldLevel)) {
                                w.setSpeed(selectedWaypoint.getSpeed());
                                w.setLevel(selectedWaypoint.getLevel());
                            } else {
                                it = true;
                            }
                        }

                        // The check comes after the update, so the selected waypoint itself is
                        // never treated as a follower.
                        if (w == selectedWaypoint) {
                            found = true;
                        }
                    }
                }
                //Recorrer chips actualizando las labels
                for (int i = 0; i < routeChips.getChildCount(); i++) {
                    View v = routeChips.getChildAt(i);
                    if (v instanceof Chip) {
                        Chip chip = (Chip) v;
                        // Chips are matched by tag, so every chip whose tag equals this code is
                        // relabelled.
                        if (chip.getTag().equals(selectedWaypoint.getCode())) {
                            updateChipLabel(chip, selectedWaypoint);
                        }
                    }
                }
            }
            // The fields and hints are emptied under suppression, so the change watcher does not
            // search for the cleared text.
            suppressWatchers = true;
            changeEdit.setText("", false);
            changeSpeedEdit.setText("", false);
            changeLevelEdit.setText("", false);
            changeSpeedEdit.setHint("");
            changeLevelEdit.setHint("");
            suppressWatchers = false;
        }
    }


    /**
     * Adds a chip for wp and registers wp in the plan's items at the same position; index -1
     * appends just before the trailing child. The label is the key, or the code when the key is
     * empty, with speed and level appended when extended is true. A waypoint with a position also
     * gets a draggable marker. Returns the chip.
     */
    private Chip addWaypointChip(Waypoint wp, int index, boolean extended) {
        final Chip chip = (Chip) getLayoutInflater().inflate(R.layout.chip_point, routeChips, false);
        String name = wp.getKey().isEmpty() ? wp.getCode() : wp.getKey();
        chip.setText(!extended ? name : name + "/" + wp.getSpeed() + wp.getLevel());
        chip.setTag(wp.getCode());
        chip.setOnCloseIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chips and items share indices. Closing position 0 wipes the plan and every chip
                // but the trailing child. Closing any other position removes that chip and all
                // chips after it, back to front, with their items and markers: for items [A, DCT,
                // B], closing DCT removes B, then DCT.
                int removeIndex = routeChips.indexOfChild(v);
                if (removeIndex == 0) {
                    flightPlan.clear();
                    flightPlan.getItems().clear();
                    routeChips.removeViews(0, routeChips.getChildCount() - 1);
                } else {
                    for (int i = routeChips.getChildCount() - 2; i >= removeIndex; i--) {
                        routeChips.removeViewAt(i);
                        // The item is read at i before removal, so its marker, looked up by code,
                        // can be dropped from both the plan and the map.
                        Object obj = flightPlan.getItems().get(i);
                        if (obj instanceof Waypoint) {
                            Marker marker = flightPlan.findOverlay(((Waypoint) obj).getCode());
                            if (marker != null) {
                                flightPlan.removeOverlay(marker);
                                marker.remove();
                            }
                        }
                        flightPlan.remove(obj);
                        flightPlan.getItems().remove(i);
                    }
                }
                updateMap();
            }
        });
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selects the first item whose code equals the chip's tag; if none matches, the
                // previous selectedWaypoint stays. The code goes into the change field, and the
                // waypoint's current speed and level become the hints.
                ArrayList<Object> items = flightPlan.getItems();
                boolean done = false;
                for (int i = 0; i < items.size() && !done; i++) {
                    Item ite = (Item) items.get(i);
                    if (ite.getCode().equals(chip.getTag())) {
                        selectedWaypoint = (Waypoint) ite;
                        done = true;
                    }
                }
                // This text is set without suppression, so the change watcher opens the waypoint
                // dropdown 200 ms later.
                changeEdit.setText((String) chip.getTag());
                changeSpeedEdit.setHint(selectedWaypoint.getSpeed());
                changeLevelEdit.setHint(selectedWaypoint.getLevel());
            }
        });
        if (index == -1) {
            // Inserting at childCount - 1 keeps the trailing child last. Appending the item at the
            // same time keeps both lists aligned.
            routeChips.addView(chip, routeChips.getChildCount() - 1);
            flightPlan.getItems().add(wp);
        } else {
            routeChips.addView(chip, index);
            flightPlan.getItems().add(index, wp);
        }
        if (wp.getPosition() != null) {
            MarkerOptions mo = new MarkerOptions();
            mo.position(wp.getPosition());
            mo.draggable(true);
            // The icon is a text bubble showing the code. The code also goes into the marker tag,
            // and the marker joins the overlays that updateMap joins into the line.
            mo.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(new com.google.maps.android.ui.IconGenerator(activity).makeIcon(String.valueOf(wp.getCode()))));
            Marker marker = activity.getMap().addMarker(mo);
            marker.setTag(wp.getCode());
            flightPlan.getOverlays().add(marker);
        }
        updateMap();
        return chip;
    }

    /**
     * Works like addWaypointChip, but places no marker. Closing the chip removes it and every
     * later chip, back to front, together with their items and any waypoint markers. The map is
     * redrawn only when a marker was removed.
     */
    private void addRouteChip(Route route, int index) {
        final Chip chip = (Chip) getLayoutInflater().inflate(R.layout.chip_route, routeChips, false);
        chip.setText(route.getCode());
        chip.setTag(route.getCode());
        chip.setOnCloseIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int removeIndex = routeChips.indexOfChild(v);
                for (int i = routeChips.getChildCount() - 2; i >= removeIndex; i--) {

                    routeChips.removeViewAt(i);
                    Object obj = flightPlan.getItems().get(i);
                    if (obj instanceof Waypoint) {
                        Marker marker = flightPlan.findOverlay(((Waypoint) obj).getCode());
                        if (marker != null) {
                            flightPlan.removeOverlay(marker);
                            marker.remove();
                            updateMap();
                        }
                    }
                    flightPlan.remove(obj);
                    flightPlan.getItems().remove(i);

                }
            }
        });
        if (index == -1) {
            routeChips.addView(chip, routeChips.getChildCount() - 1);
            // Appends the route to the items in step with the chip, as addWaypointChip does.
            flightPlan.getItems().add(route);
        } else {
            routeChips.addView(chip, index);
            flightPlan.getItems().add(index, route);
        }

        updateMap();
    }

    /**
     * Dropdown adapter for aerodromes, waypoints and routes. Every entry is read as an Item.
     * Resource id 0 is passed because getView inflates its own row layout.
     */
    class AerodromeAdapter extends ArrayAdapter<Object> {
        AerodromeAdapter(Context context, ArrayList<Object> items) {
            super(context, 0, items);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public Object getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; only new ones are inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.aerodrome_pair, parent, false);
            }
            TextView icao = convertView.findViewById(R.id.icao_text);
            TextView name = convertView.findViewById(R.id.nombre_text);
            TextView extra = convertView.findViewById(R.id.extra);
            Item i = (Item) getItem(position);
            icao.setText(i.getCode());
            name.setText(i.getName());
            // Only waypoints get the extra text, taken from their tag.
            if (i instanceof Waypoint) {
                extra.setText(((Waypoint) i).getTag());
            }
            return convertView;
        }

    }

    /**
     * Redraws the route line from scratch. The old polyline is removed, and a new geodesic one
     * joins the departure marker, each route marker in overlay order, then the destination marker.
     * It is dark blue in light mode and white otherwise.
     */
    private void updateMap() {

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        int color;
        if ((activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            color = Color.parseColor("#11425d");
        } else {
            color = Color.parseColor("#ffffff");
        }
        PolylineOptions aux = new PolylineOptions();
        aux.width(5f);
        aux.geodesic(true);
        aux.color(color);
        if (routeOverlay != null) {
            routeOverlay.remove();
        }

        if (flightPlan.getDepartureOverlay() != null) {
            LatLng origen = flightPlan.getDepartureOverlay().getPosition();
            boundsBuilder.include(origen);
            aux.add(origen);
        }
        ArrayList<Marker> overlays = flightPlan.getOverlays();
        if (overlays != null) {
            ArrayList<LatLng> coordenadas = new ArrayList<>();
            for (Marker overlay : overlays) {
                boundsBuilder.include(overlay.getPosition());
                coordenadas.add(overlay.getPosition());
            }
            aux.addAll(coordenadas);
        }
        if (flightPlan.getDestinationOverlay() != null) {
            LatLng fin = flightPlan.getDestinationOverlay().getPosition();
            boundsBuilder.include(fin);
            aux.add(fin);
        }
        routeOverlay = activity.getMap().addPolyline(aux);
        // The camera fits all included points with 20 px padding, but only once route markers
        // exist, so choosing just the aerodromes leaves the view where it is.
        if (!overlays.isEmpty()) {
            com.google.android.gms.maps.CameraUpdate update = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 20);
            activity.getMap().animateCamera(update);
        }
    }

    /**
     * Looks up ids in the activity's window rather than in this fragment's view.
     */
    private <T extends View> T findView(int id) {
        return activity.findViewById(id);
    }

    /**
     * Debounced aerodrome search for the departure or destination field. Unless suppressed, it
     * runs 200 ms after the last edit. The request carries type, so onSearchResult knows which
     * field to fill.
     */
    private TextWatcher createSearchWatcher(SearchType type) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchTimer != null) {
                    searchTimer.cancel();
                }
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                if (!suppressWatchers) {
                    searchTimer = new Timer();
                    searchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The search only runs once at least two characters are
                                    // present; a single character never starts one.
                                    if (editable.length() > 1) {
                                        searcher.searchAerodrome(editable.toString().toUpperCase(), type);
                                    }
                                }
                            });
                        }
                    }, 200);
                }
            }
        };
    }

    @Override
    public void onSearchResult(final SearchType type, final ArrayList<Object> result, String value, boolean error) {
        if (result != null && result.size() > 0 && isAdded()) {
            if (type == SearchType.DEPARTURE) {
                if (departureEdit != null) {
                    // A single aerodrome is selected at once; several go into a dropdown and are
                    // selected on pick.
                    if (result.size() > 1) {
                        AerodromeAdapter aa = new AerodromeAdapter(activity, result);
                        departureEdit.setAdapter(aa);
                        departureEdit.showDropDown();
                        departureEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                selectDeparture(i, result);
                            }
                        });
                    } else {
                        selectDeparture(0, result);
                    }
                }
            } else if (type == SearchType.DESTINATION) {
                if (destinationEdit != null) {
                    if (result.size() > 1) {
                        AerodromeAdapter aa = new AerodromeAdapter(activity, result);
                        destinationEdit.setAdapter(aa);
                        destinationEdit.showDropDown();
                        destinationEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                selectDestination(i, result);
                            }
                        });
                    } else {
                        selectDestination(0, result);
                    }
                }
            } else if (type == SearchType.BEACON) {
                // The plan's first beacon becomes the selected waypoint at the default level and
                // speed. Later beacons take lastLevel and lastSpeed and are appended to the newest
                // route. The field is cleared under suppression, then performClick runs
                // processRouteInput on empty text to offer what comes next.
                if (result.size() == 1) {
                    suppressWatchers = true;
                    Waypoint wp = (Waypoint) result.get(0);
                    if (flightPlan.getSelectedWaypoint() == null) {
                        wp.setSpeed(defaultSpeed);
                        wp.setLevel(defaultLevel);
                        flightPlan.setSelectedWaypoint(wp);
                        addWaypointChip(wp, -1, false);
                    } else {
                        addWaypointChip(wp, -1, false);
                        wp.setSpeed(lastSpeed);
                        wp.setLevel(lastLevel);
                        wp.setSelected(true);
                        flightPlan.getLastRoute().getWaypoints().add(wp);
                    }
                    routeEdit.setText("");
                    suppressWatchers = false;
                    routeEdit.performClick();
                } else {
                    AerodromeAdapter aa = new AerodromeAdapter(activity, result);
                    routeEdit.setAdapter(aa);
                    routeEdit.showDropDown();
                    routeEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            suppressWatchers = true;
                            Waypoint wp = (Waypoint) result.get(i);
                            if (flightPlan.getSelectedWaypoint() == null) {
                                flightPlan.setSelectedWaypoint(wp);
                                wp.setSpeed(defaultSpeed);
                                wp.setLevel(defaultLevel);
                                addWaypointChip(wp, -1, false);
                            } else {
                                addWaypointChip(wp, -1, false);
                                wp.setSpeed(lastSpeed);
                                wp.setLevel(lastLevel);
                                wp.setSelected(true);
                                flightPlan.getLastRoute().getWaypoints().add(wp);
                            }
                            routeEdit.setText("");
                            suppressWatchers = false;
                            routeEdit.performClick();
                        }
                    });
                }
            } else if (type == SearchType.ROUTE) {
                // A route whose code equals the last route's is not added to the plan again, but
                // its chip is still appended.
                if (result.size() == 1) {
                    Route route = (Route) result.get(0);
                    Item re = flightPlan.getLastRoute();
                    if (re == null || (re != null && !re.getCode().equals(route.getCode()))) {
                        // The route gets lastLevel and lastSpeed, which handleSearch saved from
                        // the waypoint the search started at.
                        flightPlan.addRoute(route, lastLevel, lastSpeed);
                    }
                    addRouteChip(route, -1);
                    routeEdit.setText("");
                    routeEdit.performClick();
                } else {
                    AerodromeAdapter aa = new AerodromeAdapter(activity, result);
                    routeEdit.setAdapter(aa);
                    routeEdit.showDropDown();
                    routeEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            Route route = (Route) result.get(i);
                            Item re = flightPlan.getLastRoute();
                            if (re == null || (re != null && !re.getCode().equals(route.getCode()))) {
                                flightPlan.addRoute(route, lastLevel, lastSpeed);
                            }
                            addRouteChip(route, -1);
                            routeEdit.setText("");
                            routeEdit.performClick();
                        }

                    });
                }
            }
        } else {
            //Marcar incorrecto
            if (type == SearchType.DEPARTURE) {
                AppCompatImageView check = findView(R.id.check_1);
                check.setVisibility(View.VISIBLE);
                check.setImageResource(R.drawable.error);
            } else if (type == SearchType.DESTINATION) {
                AppCompatImageView check = findView(R.id.check_2);
                check.setVisibility(View.VISIBLE);
                check.setImageResource(R.drawable.error);
            }

        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the hosting activity to be a MainActivity.
        activity = (MainActivity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment is retained across configuration changes. searcher is created before
        // setupPager, so it exists when the bound pages' watchers fire.
        setRetainInstance(true);
        searcher = new SearchApi(this, activity);
        setupPager();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_pro, container, false);
    }

    @Override
    public void onDestroy() {
        // Cancels any pending debounced search and clears the map, so markers and the route line
        // do not outlive the fragment.
        super.onDestroy();
        if (searchTimer != null) {
            searchTimer.cancel();
        }
        if (activity.getMap() != null) {
            activity.getMap().clear();
        }
    }

}
