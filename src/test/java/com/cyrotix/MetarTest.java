/*
 * Robolectric tests of the METAR tab on a 360×640 dp xhdpi screen. Each test starts the app
 * through Driver and opens the tab, then drives the map by calling its camera-idle and
 * marker-click listeners directly instead of sending touches. Station titles and positions come
 * from activity.getAirports(), which serves both to find markers and to size the camera bounds.
 * Report rows are read by laying out the RecyclerView on a tall fixed canvas and flattening each
 * row's visible texts. plain() then normalises them so that time-dependent groups compare equal to
 * the rows that expected() builds from the JSON data file.
 */
package com.cyrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The METAR tab: stations on the map, their reports in the sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MetarTest {
    /**
     * Set by open at the start of every test; every helper reads activity and map, so none of them
     * may run before open.
     */
    private MainActivity activity;
    private GoogleMap map;

    /** Starts the app; unless the stations are to come late, waits for them; opens the METAR tab. */
    private void open(boolean late) throws Exception {
        activity = Driver.start();
        map = activity.getMap();
        if (late) {
            activity.getAirports().clear(); // as if they had not arrived yet; the tab asks again
        } else {
            // Waiting here means later calls to stations() and position() see the full list; with
            // late, the test waits on the loading view instead.
            Driver.waitUntil(() -> !activity.getAirports().isEmpty());
        }
        activity.getBottomNavigation().setSelectedItemId(R.id.metar);
        // Runs the tab switch now, so the tab's views and map listeners exist by the time open
        // returns.
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    private LatLngBounds stations() {
        // LatLngBounds.Builder.build throws IllegalStateException when nothing was included, so
        // the station list must be non-empty when this runs.
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        activity.getAirports().forEach(s -> bounds.include(s.getPosition()));
        return bounds.build();
    }

    /** The user zooms in to the stations; at that zoom each has its own marker. */
    private void zoomIn() {
        // The 20 px padding keeps edge stations inside the view; the idle listener is called by
        // hand so the tab reacts to the new zoom, and it throws NullPointerException if no
        // listener is set.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(stations(), 20));
        map.getOnCameraIdleListener().onCameraIdle();
    }

    private Marker marker(LatLng at) throws Exception {
        // The second search repeats the first stream's filter and takes the first match, so with
        // several markers at one position the first listed wins.
        Driver.waitUntil(() -> map.getMarkers().stream().anyMatch(m -> near(m.getPosition(), at)));
        return map.getMarkers().stream().filter(m -> near(m.getPosition(), at)).findFirst().get();
    }

    private static boolean near(LatLng a, LatLng b) {
        // Sums the absolute degree differences; for example 40.0,-3.0 against 40.0,-3.0000000001
        // differs by 1e-10 and counts as near, while any real offset between stations does not.
        return Math.abs(a.latitude - b.latitude) + Math.abs(a.longitude - b.longitude) < 1e-9;
    }

    private LatLng position(String icao) {
        // Matches the station whose title equals the ICAO code; get() throws
        // NoSuchElementException if no title matches.
        return activity.getAirports().stream().filter(s -> s.getTitle().equals(icao)).findFirst().get().getPosition();
    }

    /** Taps the station's marker; the progress bar shows until its reports are in the list. */
    private void tap(String icao) throws Exception {
        Marker marker = marker(position(icao));
        map.getOnMarkerClickListener().onMarkerClick(marker);
        View progress = activity.findViewById(R.id.progress);
        // Checked right after the click, before any idling, so the progress bar must become
        // visible in the same step as the tap.
        assertEquals(View.VISIBLE, progress.getVisibility());
        Driver.waitUntil(() -> progress.getVisibility() == View.GONE);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Driver.idle();
    }

    /** The list's rows (all laid out), each the visible texts of its views joined by "|". */
    private List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // An exact 1000 by 50000 px measure lets the RecyclerView lay out every row at once, so
        // getChildCount covers the whole list and not only what would fit on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 50000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i)));
        }
        return rows;
    }

    private static String text(View view) {
        // A TextView yields its text; any other view is cast to ViewGroup, which throws
        // ClassCastException for a plain View.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            // INVISIBLE and GONE children are left out, and nested groups flatten with the same
            // "|" as siblings.
            if (child.getVisibility() == View.VISIBLE) {
                texts.add(text(child));
            }
        }
        return String.join("|", texts);
    }

    /** A report row with its time as "T" and the day/time groups the stand-in moves to now as "#". */
    private static String plain(String row) {
        // For example "14:30|LEMD 141030Z 17014KT" becomes "T|LEMD # 17014KT", and a TAF's
        // "1412/1512" or "FM141800" token becomes "#" as a whole because the surrounding non-space
        // characters are taken in too.
        return row.replaceFirst("^[^|]*\\d:\\d\\d[^|]*\\|", "T|")
                .replaceAll("\\S*(\\d{6}Z|\\d{4}/\\d{4}|FM\\d{6}|/\\d{4}Z)\\S*", "#");
    }

    /** The rows the data file gives for a station, in raw view. */
    private static List<String> expected(String icao) throws Exception {
        // The path is relative to the working directory, so the tests read the file only when run
        // from the project root.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/services.json")), "UTF-8"));
        JSONArray aerodromes = data.getJSONArray("aerodromes");
        JSONObject ad = null;
        for (int i = 0; i < aerodromes.length(); i++) {
            // Keeps the last aerodrome whose icao matches; if none does, ad stays null and the
            // getString calls below throw NullPointerException.
            ad = icao.equals(aerodromes.getJSONObject(i).getString("icao")) ? aerodromes.getJSONObject(i) : ad;
        }
        JSONObject reports = data.getJSONObject("reports").getJSONObject(icao);
        // Mirrors the raw view: a header, then "name|city /  region" with two spaces after the
        // slash, then the METAR/SPECI header.
        List<String> rows = new ArrayList<>(List.of("AERODROME",
                ad.getString("name") + "|" + ad.getString("city") + " /  " + ad.getString("region"), "METAR/SPECI"));
        JSONArray metar = reports.getJSONArray("metar");
        for (int i = 0; i < metar.length(); i++) {
            // The "0:00|" prefix gives each report a time cell, so plain() turns it into "T|" just
            // as it does for the displayed rows.
            rows.add(plain("0:00|" + metar.getString(i)));
            // HISTORY follows the newest report, so the first METAR stands alone and the older
            // ones come under that header.
            if (i == 0) {
                rows.add("HISTORY");
            }
        }
        rows.add("TAF");
        // Only the first TAF in the data is expected in the list.
        rows.add(plain("0:00|" + reports.getJSONArray("taf").getString(0)));
        return rows;
    }

    private List<String> plainRows() {
        List<String> rows = rows();
        rows.replaceAll(MetarTest::plain);
        return rows;
    }

    @Test
    public void stationsShowAsMarkersWhenTheyArrive() throws Exception {
        open(true);
        // The airports were cleared in open, so the loading indicator must show until the tab
        // fetches the stations again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_metar).getVisibility());
        Driver.waitUntil(() -> activity.findViewById(R.id.loading_metar).getVisibility() == View.GONE);
        zoomIn();
        Driver.waitUntil(() -> map.getMarkers().size() == 7);
        float density = activity.getResources().getDisplayMetrics().density;
        for (MapMarkerItem station : activity.getAirports()) {
            // Icons are 26 dp wide; at xhdpi's density of 2.0 that gives (int) 52.0 = 52 px.
            assertEquals((int) (26 * density), marker(station.getPosition()).getIcon().getBitmap().getWidth());
        }
    }

    @Test
    public void tappingAStationShowsItsReports() throws Exception {
        open(false);
        zoomIn();
        View sheet = activity.findViewById(R.id.bottom_sheet_pop);
        // Tapping the second station while the sheet still shows the first checks that the sheet's
        // content is replaced, not added to.
        for (String icao : new String[]{"LEMD", "LEBL"}) {
            tap(icao);
            assertEquals(BottomSheetBehavior.STATE_HALF_EXPANDED, BottomSheetBehavior.from(sheet).getState());
            assertEquals(icao, ((TextView) activity.findViewById(R.id.icao_text)).getText().toString());
            assertEquals(expected(icao), plainRows());
            // The camera moved so that the station shows on the map above the sheet.
            int[] mapAt = new int[2];
            int[] sheetAt = new int[2];
            activity.findViewById(R.id.mapa).getLocationOnScreen(mapAt);
            sheet.getLocationOnScreen(sheetAt);
            // toScreenLocation is relative to the map view, so the map's own screen top is added
            // before comparing it with the sheet's top.
            int y = mapAt[1] + map.getProjection().toScreenLocation(position(icao)).y;
            assertTrue(y + " " + sheetAt[1], y > mapAt[1] && y < sheetAt[1]);
        }
    }

    @Test
    public void decodedShowsTheDecodedReports() throws Exception {
        open(false);
        zoomIn();
        tap("LEBL");
        List<String> raw = rows();
        click(R.id.decode);
        List<String> decoded = rows();
        // Row 3 is the newest METAR; its leading time cell is cut off at the first "|" before
        // comparing.
        assertEquals("Wind|170° 14 kt|Visibility|5 km|Clouds|•1200 ft: Broken\n•2500 ft: Overcast"
                + "|Temperature|14 °C, dew point 12 °C|Humidity|88 %|Pressure|1009 hPa|Precipitation|Light rain"
                + "|Report|METAR (routine report)|Remarks|Temporarily 3000 RA BKN008",
                decoded.get(3).substring(decoded.get(3).indexOf('|') + 1));
        // Row 8 is the TAF, decoded into issue, base and change groups whose times vary and so are
        // matched loosely with [^|]*.
        assertTrue(decoded.get(8), decoded.get(8).matches("(?s)Issued [^|]*\\|Base forecast[^|]*\\|Wind: 170° 12 kt\n"
                + "Visibility: 6 km\nMaximum[^|]*\\|Temporarily[^|]*\\|Visibility: 3000 m\n\\|Becoming[^|]*\\|"
                + "Wind: 320° 8 kt\nVisibility: 10 km or more\n\\|From[^|]*\\|Wind: 300° 10 kt\nVisibility: CAVOK[^|]*"));
        // Rows 4 to 7 (HISTORY, the older reports and the TAF header) are the same in both views:
        // decoding leaves them raw.
        assertEquals(raw.subList(4, 8), decoded.subList(4, 8));
        click(R.id.raw);
        // Switching back and forth must give exactly the earlier rows each time.
        assertEquals(raw, rows());
        click(R.id.decode);
        assertEquals(decoded, rows());
    }

    @Test
    public void reloadAsksForTheStationAgain() throws Exception {
        open(false);
        zoomIn();
        tap("LEMD");
        RecyclerView list = activity.findViewById(R.id.recycler);
        RecyclerView.Adapter<?> before = list.getAdapter();
        activity.findViewById(R.id.reload).performClick(); // no idling: the answer may already be queued
        View progress = activity.findViewById(R.id.progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        Driver.waitUntil(() -> progress.getVisibility() == View.GONE);
        // The reply must install a new adapter, not refill the one from before the reload.
        assertNotSame(before, list.getAdapter());
        assertEquals(expected("LEMD"), plainRows());
    }

    @Test
    public void tappingAClusterShowsItsStations() throws Exception {
        open(false);
        Driver.waitUntil(() -> map.getMarkers().size() == 1); // at the start zoom all stations are one cluster
        map.getOnMarkerClickListener().onMarkerClick(map.getMarkers().get(0));
        // The click must centre the camera on the stations' bounds and zoom past 6 with every
        // station visible.
        assertTrue(near(stations().getCenter(), map.getCameraPosition().target));
        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        activity.getAirports().forEach(s -> assertTrue(visible.contains(s.getPosition())));
        assertTrue(map.getCameraPosition().zoom > 6);
    }

    @Test
    public void leavingTheTabStopsItsListenersAndRequests() throws Exception {
        open(false);
        zoomIn();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The click starts a report request that leaving the tab is expected to cancel.
        map.getOnMarkerClickListener().onMarkerClick(marker(position("LEMD")));
        activity.getBottomNavigation().setSelectedItemId(R.id.pro);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNull(map.getOnMarkerClickListener());
        assertNull(map.getOnMapClickListener());
        Thread.sleep(1000); // time for the reply, were it not cancelled
        Driver.idle();
        // A null adapter after the wait shows that no reply came in to fill the list.
        assertNull(list.getAdapter());
    }
}
