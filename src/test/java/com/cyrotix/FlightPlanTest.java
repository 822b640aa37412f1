/*
 * Plays a user through the flight plan wizard's four pager steps in MainActivity: departure and
 * destination, level and speed, route, and report. Each test starts a new activity through Driver
 * and types or clicks in the current step. After each action the test moves the main looper's
 * clock 250 ms so that pending searches and view updates run. It then reads back chips, drop-down
 * entries, map markers and the polyline, and for the report, the HTML handed to ResultadoActivity.
 */
package com.cyrotix;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import app.api.VolleyClient;

/** The flight plan wizard (tab "pro"), driven through MainActivity against the services and map stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FlightPlanTest {
    /**
     * The markers and the line are compared with these with assertEquals on LatLng, so they must
     * match the answered coordinates exactly.
     */
    private static final LatLng LEMD = new LatLng(40.4719, -3.5626), LEBL = new LatLng(41.2971, 2.0785),
            BRA = new LatLng(40.4633, -3.5528);
    private MainActivity activity;
    private ViewPager2 pager;
    private GoogleMap map;

    @Test
    public void planningStepTakesDepartureAndDestination() throws Exception {
        open();
        // Pressing next1 with both fields empty starts an animation on each field and leaves the
        // pager on step 0.
        in(R.id.next1).performClick();
        assertNotNull(field(R.id.edit_departure).getAnimation());
        assertNotNull(field(R.id.edit_destination).getAnimation());
        assertEquals(0, pager.getCurrentItem());

        // A text with no matching aerodrome shows check_1 with the error drawable once the search
        // answers.
        type(field(R.id.edit_departure), "XX");
        ImageView check = in(R.id.check_1);
        Driver.waitUntil(() -> check.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.error, shadowOf(check.getDrawable()).getCreatedFromResId());

        // A single result fills the field with its ICAO code and the name below it, and puts the
        // first marker on the map.
        type(field(R.id.edit_departure), "BARAJAS");
        Driver.waitUntil(() -> text(R.id.edit_departure).equals("LEMD"));
        assertEquals("Adolfo Suárez Madrid-Barajas", text(R.id.departure_name));
        assertEquals(R.drawable.check, shadowOf(check.getDrawable()).getCreatedFromResId());
        assertEquals(Arrays.asList(LEMD), markers());

        // LE gives several results, so the drop-down opens and the second entry is picked from it.
        type(field(R.id.edit_destination), "LE");
        Driver.waitUntil(() -> field(R.id.edit_destination).isPopupShowing());
        choose(1);
        assertEquals("LEBL", text(R.id.edit_destination));
        assertEquals("Josep Tarradellas Barcelona-El Prat", text(R.id.destination_name));
        assertEquals(View.VISIBLE, in(R.id.check_2).getVisibility());
        assertEquals(Arrays.asList(LEMD, LEBL), markers());
        // With both ends known, the line runs straight from departure to destination.
        assertEquals(Arrays.asList(LEMD, LEBL), line());

        click(R.id.next1);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void settingsAreCheckedAndBecomeTheDefaults() throws Exception {
        plan();
        // Level and speed must have the shape of F360 and N0450. F36 and N450 each get their own
        // error, and the pager stays on step 1.
        settings("F36", "N450");
        click(R.id.next2);
        assertEquals("Not valid level", ((TextView) in(R.id.edit_level)).getError().toString());
        assertEquals("Not valid speed", ((TextView) in(R.id.edit_cruising_speed)).getError().toString());
        assertEquals(1, pager.getCurrentItem());

        settings("F360", "N0450");
        click(R.id.next2);
        assertEquals(2, pager.getCurrentItem());
        // A route point is added before going back, and clicking its chip later shows the new F380
        // and N0480 as hints, so changed settings reach points already in the route.
        route("4030N00330W", 2);
        click(R.id.previous3);
        assertEquals(1, pager.getCurrentItem());
        settings("F380", "N0480");
        click(R.id.next2);
        assertEquals(2, pager.getCurrentItem());
        chip(0).performClick();
        assertEquals("N0480", field(R.id.edit_change_speed).getHint().toString());
        assertEquals("F380", field(R.id.edit_change_level).getHint().toString());
    }

    @Test
    public void routeStepAddsBeaconsAirwaysAndCoordinates() throws Exception {
        // Each route call waits for the chip count: a beacon adds one chip, an airway adds one
        // more, and the airway's end adds another.
        toRoute();
        route("BARAJAS", 1);
        route("UN7", 2);
        route("ZAR", 3);
        route("UM6", 4);
        // B gives two entries, and the second, VTB, ends the UM601 leg.
        type(field(R.id.edit_rute), "B");
        Driver.waitUntil(() -> field(R.id.edit_rute).isPopupShowing() && field(R.id.edit_rute).getAdapter().getCount() == 2);
        choose(1);
        assertEquals(Arrays.asList("BRA", "UN725", "ZZA", "UM601", "VTB"), chips());
        LatLng zza = new LatLng(41.6639, -1.0097), vtb = new LatLng(39.7792, -3.46);
        // Only the two ends and the chosen beacons get markers. The line joins departure, beacons
        // and destination in route order.
        assertEquals(Arrays.asList(LEMD, LEBL, BRA, zza, vtb), markers());
        assertEquals(Arrays.asList(LEMD, BRA, zza, vtb, LEBL), line());
        // The camera centres on the middle of the bounds of all points. Latitudes span 39.7792
        // (VTB) to 41.6639 (ZZA), giving 40.72155, and longitudes span -3.5626 (LEMD) to 2.0785
        // (LEBL), giving -0.74205.
        LatLng target = map.getCameraPosition().target;
        assertEquals((39.7792 + 41.6639) / 2, target.latitude, 1e-6);
        assertEquals((-3.5626 + 2.0785) / 2, target.longitude, 1e-6);

        // toRoute starts a new activity, so the coordinate route begins from an empty plan.
        toRoute();
        // A coordinate adds two chips, itself and a DCT leg. 4030N00330W is 40°30' north and 3°30'
        // west, that is 40.5 and -3.5.
        route("4030N00330W", 2);
        route("4100N00200W", 4);
        assertEquals(Arrays.asList("4030N00330W", "DCT", "4100N00200W", "DCT"), chips());
        LatLng c1 = new LatLng(40.5, -3.5), c2 = new LatLng(41, -2);
        assertEquals(Arrays.asList(LEMD, LEBL, c1, c2), markers());
        assertEquals(Arrays.asList(LEMD, c1, c2, LEBL), line());
        // A beacon after the last DCT leg: the report keeps the first coordinate and gives the beacon the defaults.
        route("ZARAGOZA", 5);
        assertEquals(Arrays.asList("Adolfo Suárez Madrid-Barajas FL360 450 IAS", "4030N00330W FL360 450 IAS", "4100N00200W FL360 450 IAS",
                "ZARAGOZA FL360 450 IAS", "Josep Tarradellas Barcelona-El Prat FL360 450 IAS"), rows(report()));
    }

    @Test
    public void dctAfterABeaconTakesACoordinateThenABeacon() throws Exception {
        open();
        ends("VALENCIA", "LEVC", "MALAGA", "LEMG");
        click(R.id.next1);
        click(R.id.next2);
        route("VALENCIA", 1);
        // Typing DCT after a beacon adds the DCT chip on its own. The coordinate then brings its
        // own chip and a second DCT, and BAILEN closes the leg as the fifth chip.
        route("DCT", 2);
        route("3930N00100W", 4);
        route("BAILEN", 5);
        assertEquals(Arrays.asList("VLC", "DCT", "3930N00100W", "DCT", "BLN"), chips());
        LatLng levc = new LatLng(39.4893, -0.4816), lemg = new LatLng(36.6749, -4.4991), vlc = new LatLng(39.4922, -0.4706),
                c = new LatLng(39.5, -1), bln = new LatLng(38.0861, -3.6314);
        assertEquals(Arrays.asList(levc, lemg, vlc, c, bln), markers());
        // Report rows use the beacons' full names, VALENCIA and BAILEN, where the chips show VLC
        // and BLN, and the aerodromes' long names at both ends.
        assertEquals(Arrays.asList("Valencia FL360 450 IAS", "VALENCIA FL360 450 IAS", "3930N00100W FL360 450 IAS",
                "BAILEN FL360 450 IAS", "Málaga-Costa del Sol FL360 450 IAS"), rows(report()));
    }

    @Test
    public void aBeaconPickedFromTheListIsWhereTheNextSearchStarts() throws Exception {
        toRoute();
        route("VALENCIA", 1);
        route("DCT", 2);
        // The DCT leg has no point yet: beacons are listed by distance from the departure.
        assertEquals(Arrays.asList("BRA", "VTB", "BLN", "BJZ", "BCN"), listed("BA"));
        // Picking the fourth entry, BJZ, makes it the last point, so after a new DCT the same
        // query lists BJZ first and reorders the rest.
        choose(3);
        route("DCT", 4);
        assertEquals(Arrays.asList("BJZ", "BLN", "VTB", "BRA", "BCN"), listed("BA"));
    }

    @Test
    public void anAirwaysEndOffersTheAirwaysThroughIt() throws Exception {
        toRoute();
        route("ZARAGOZA", 1);
        route("UM6", 2);
        route("MGA", 3);
        // After the airway's end MGA is added, the drop-down opens with two entries while the
        // chips stay at three.
        Driver.waitUntil(() -> field(R.id.edit_rute).isPopupShowing() && field(R.id.edit_rute).getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("ZZA", "UM601", "MGA"), chips());
    }

    @Test
    public void changePanelAppliesLevelAndSpeedToFollowingWaypoints() throws Exception {
        toRoute();
        type(field(R.id.edit_rute), "/"); // nothing to change yet
        Thread.sleep(300); // the search starts after the typing pauses
        settle();
        // The change field stays empty while the route has no points.
        assertEquals("", text(R.id.edit_change));
        route("BARAJAS", 1);
        route("UN7", 2);
        route("CAS", 3);
        route("UN7", 4);
        route("ZAR", 5);
        // After an airway leg, the level-change group is shown.
        assertEquals(View.VISIBLE, in(R.id.group_level_change).getVisibility());
        type(field(R.id.edit_rute), "/");
        // A slash opens the change panel, filled with the route's last point, ZZA.
        Driver.waitUntil(() -> text(R.id.edit_change).equals("ZZA"));
        field(R.id.edit_change_level).setText("F3");
        click(R.id.aniadir);
        // A level of F3 is rejected with the Wrong format error.
        assertEquals("Wrong format", field(R.id.edit_change_level).getError().toString());

        // Clicking a chip moves the change point to that chip's point, CJN, which came from the
        // CAS search.
        chip(2).performClick();
        assertEquals("CJN", text(R.id.edit_change));
        field(R.id.edit_change_level).setText("F300");
        field(R.id.edit_change_speed).setText("N0400");
        click(R.id.aniadir);
        // The change appears on the point's chip after a slash, speed first and then level.
        assertEquals(Arrays.asList("BRA", "UN725", "CJN/N0400F300", "UN725", "ZZA"), chips());
        // ZZA comes after CJN and shows the new values as its hints, so a change applies to the
        // points that follow it.
        chip(4).performClick();
        assertEquals("N0400", field(R.id.edit_change_speed).getHint().toString());
        assertEquals("F300", field(R.id.edit_change_level).getHint().toString());
    }

    @Test
    public void closingChipsAndClearResetThePlan() throws Exception {
        toRoute();
        route("BARAJAS", 1);
        route("UN7", 2);
        route("ZAR", 3);
        // Closing the airway chip also drops the end that followed it, ZZA, along with its marker.
        chip(1).performCloseIconClick();
        assertEquals(Arrays.asList("BRA"), chips());
        assertEquals(Arrays.asList(LEMD, LEBL, BRA), markers());
        route("UN7", 2);
        route("ZAR", 3);
        // Closing the first beacon empties the route, leaving markers and the line on the two
        // aerodromes only.
        chip(0).performCloseIconClick();
        assertEquals(Arrays.asList(), chips());
        assertEquals(Arrays.asList(LEMD, LEBL), markers());
        assertEquals(Arrays.asList(LEMD, LEBL), line());
        route("BARAJAS", 1);
        // Three rows, for departure, BRA and destination, show that nothing from the closed legs
        // is left in the report.
        List<String> rows = rows(report());
        assertEquals(rows.toString(), 3, rows.size());

        // Clear asks for confirmation. The positive button removes markers and lines, returns to
        // step 0 and empties the departure, after which next1 no longer advances.
        activity.findViewById(R.id.clear).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(map.getMarkers().isEmpty() && map.getPolylines().isEmpty());
        assertEquals(0, pager.getCurrentItem());
        assertEquals("", text(R.id.edit_departure));
        click(R.id.next1);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void reportSendsThePlanAndOpensTheResult() throws Exception {
        open();
        ((Spinner) in(R.id.spinner2)).setSelection(1);
        // With spinner position 1 chosen, the report heading carries tomorrow's date, and the time
        // picker then sets 9:05.
        click(R.id.date_select2);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        assertEquals("9:05", text(R.id.date_select2));
        ends();
        click(R.id.next1);
        click(R.id.next2);
        route("BARAJAS", 1);
        route("UN7", 2);
        route("CAS", 3);
        route("UN7", 4);
        route("ZAR", 5);
        String html = report();
        // The heading is the date as yyyyMMdd followed by the time as HHmm, so 9:05 gives the date
        // digits followed by 0905.
        assertTrue(html, html.contains("<h2>" + LocalDate.now().plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE) + "0905</h2>"));
        // Only the two ends and the beacons become rows; the airway legs add none.
        assertEquals(Arrays.asList("Adolfo Suárez Madrid-Barajas FL360 450 IAS", "BARAJAS FL360 450 IAS", "CASTEJON FL360 450 IAS",
                "ZARAGOZA FL360 450 IAS", "Josep Tarradellas Barcelona-El Prat FL360 450 IAS"), rows(html));

        // Appending /none to the services base makes the report request miss. The progress view is
        // expected to show and then hide, with no activity started.
        System.setProperty(VolleyClient.SERVICES_BASE, System.getProperty(VolleyClient.SERVICES_BASE) + "/none");
        // Clicked without settle, so the progress view is checked before any looper task runs.
        in(R.id.next4).performClick();
        View progress = activity.findViewById(R.id.generating_report);
        assertEquals(View.VISIBLE, progress.getVisibility());
        Driver.waitUntil(() -> progress.getVisibility() == View.GONE);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void open() throws Exception {
        // Each test gets a new activity. The pro tab shows the wizard, and the pager and map are
        // read once the looper has settled.
        activity = Driver.start();
        activity.findViewById(R.id.pro).performClick();
        settle();
        pager = activity.findViewById(R.id.pager);
        map = activity.getMap();
    }

    /** Departure LEMD and destination LEBL, each a single result. */
    private void ends() throws Exception {
        ends("BARAJAS", "LEMD", "PRAT", "LEBL");
    }

    private void ends(String departure, String departureCode, String destination, String destinationCode) throws Exception {
        type(field(R.id.edit_departure), departure);
        Driver.waitUntil(() -> text(R.id.edit_departure).equals(departureCode));
        type(field(R.id.edit_destination), destination);
        Driver.waitUntil(() -> text(R.id.edit_destination).equals(destinationCode));
    }

    private void plan() throws Exception {
        open();
        ends();
        click(R.id.next1);
    }

    private void toRoute() throws Exception {
        plan();
        click(R.id.next2);
    }

    /** Types into the route field and waits for the given number of chips. */
    private void route(String text, int chips) throws Exception {
        type(field(R.id.edit_rute), text);
        // Waiting on the chip count rather than on the text gives the delayed search and its
        // answer time to arrive.
        Driver.waitUntil(() -> chips().size() == chips);
    }

    /** Types into the route field and returns the beacons of the drop-down that answers it. */
    private List<String> listed(String text) throws Exception {
        List<String> ids = new ArrayList<>(), names = new ArrayList<>();
        type(field(R.id.edit_rute), text);
        // The lists are rebuilt on every round, so a drop-down left over from an earlier query,
        // whose names lack the text, keeps the wait going.
        Driver.waitUntil(() -> {
            ids.clear();
            names.clear();
            for (int i = 0; field(R.id.edit_rute).isPopupShowing() && i < field(R.id.edit_rute).getAdapter().getCount(); i++) {
                app.route.Item item = (app.route.Item) field(R.id.edit_rute).getAdapter().getItem(i);
                ids.add(item.getId());
                names.add(item.getName());
            }
            // The match is case-sensitive: every name must contain the typed text exactly as
            // given.
            return !ids.isEmpty() && names.stream().allMatch(name -> name.contains(text));
        });
        return ids;
    }

    /** Goes from the route step to the report step, asks for the report and returns the HTML the result screen gets. */
    private String report() throws Exception {
        Thread.sleep(300); // a user's pause: the search the route field still has pending starts before the report, not after
        settle();
        // next3 moves to the report step, and next4 there starts the request.
        click(R.id.next3);
        in(R.id.next4).performClick();
        View progress = activity.findViewById(R.id.generating_report);
        assertEquals(View.VISIBLE, progress.getVisibility());
        Driver.waitUntil(() -> progress.getVisibility() == View.GONE);
        Intent result = shadowOf(activity).getNextStartedActivity();
        // The report opens ResultadoActivity with the HTML in its data extra.
        assertEquals(ResultadoActivity.class.getName(), result.getComponent().getClassName());
        return result.getStringExtra("data");
    }

    /** Name, level and speed of each point of the report. */
    private static List<String> rows(String html) {
        List<String> rows = new ArrayList<>();
        // Skips the index cell and the second cell: a row whose cells are 1, BARAJAS, x, FL360 and
        // 450 IAS gives BARAJAS FL360 450 IAS.
        Matcher m = Pattern.compile("<tr><td>\\d+</td><td>([^<]*)</td><td>[^<]*</td><td>([^<]*)</td><td>([^<]*)</td>").matcher(html);
        while (m.find()) {
            rows.add(m.group(1) + " " + m.group(2) + " " + m.group(3));
        }
        return rows;
    }

    private void settings(String level, String speed) {
        ((TextView) in(R.id.edit_level)).setText(level);
        ((TextView) in(R.id.edit_cruising_speed)).setText(speed);
    }

    private void type(TextView field, String text) {
        // setText triggers the field's watchers, and settle then runs whatever they scheduled
        // within 250 ms.
        field.setText(text);
        settle();
    }

    /** Picks an entry of the drop-down that is showing. */
    private void choose(int position) {
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // performItemClick needs a view for the row, so one is built from the adapter, and the
        // position is also passed as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    private void click(int id) {
        in(id).performClick();
        settle();
    }

    private void settle() {
        // Moves the paused main looper 250 ms ahead and runs every task due by then, without
        // waiting in real time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /** A view of the pager's current step. */
    private <T extends View> T in(int id) {
        // ViewPager2's first child is its RecyclerView. Looking up the holder of the current item
        // limits findViewById to the visible step, and a step that isn't bound gives a
        // NullPointerException.
        RecyclerView steps = (RecyclerView) pager.getChildAt(0);
        return steps.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView.findViewById(id);
    }

    private AutoCompleteTextView field(int id) {
        return in(id);
    }

    private String text(int id) {
        return ((TextView) in(id)).getText().toString();
    }

    private Chip chip(int index) {
        return (Chip) ((ChipGroup) in(R.id.chip_group)).getChildAt(index);
    }

    private List<String> chips() {
        List<String> texts = new ArrayList<>();
        ChipGroup group = in(R.id.chip_group);
        for (int i = 0; i < group.getChildCount(); i++) {
            // Only Chip children are counted; any other child of the group is skipped.
            if (group.getChildAt(i) instanceof Chip) {
                texts.add(((Chip) group.getChildAt(i)).getText().toString());
            }
        }
        return texts;
    }

    /** The points of the one route line on the map. */
    private List<LatLng> line() {
        // Fails unless exactly one polyline is on the map, so a leftover line shows up as a
        // failure.
        assertEquals(1, map.getPolylines().size());
        return map.getPolylines().get(0).getPoints();
    }

    private List<LatLng> markers() {
        List<LatLng> positions = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            positions.add(marker.getPosition());
        }
        return positions;
    }
}
