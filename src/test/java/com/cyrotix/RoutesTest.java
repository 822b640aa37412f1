/*
 * Robolectric tests of the routes tab. Tapping the map adds numbered waypoints joined by a
 * polyline and a moving plane marker; waypoints can be dragged or deleted, and clustered airports
 * can be chosen as points. The launch panel collects speed, level and time for each point, then
 * starts ResultadoActivity with an HTML report. Each test starts from a fresh activity whose
 * airports have loaded. Because the choreographer is paused, wait() advances the main looper 16 ms
 * at a time, and map events are produced by calling the listeners the tab registered on the
 * GoogleMap.
 */
package com.cyrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.textfield.TextInputLayout;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import utiles.Utils;

@RunWith(RobolectricTestRunner.class)
public class RoutesTest {
    /**
     * Fixed coordinates; P3 serves as a third point or as a drag target.
     */
    private static final LatLng P1 = new LatLng(40, -4), P2 = new LatLng(41, -2), P3 = new LatLng(39, -1);
    private MainActivity a;
    private GoogleMap map;

    @Before
    public void start() throws Exception {
        ShadowChoreographer.setPaused(true); // frames wait for the clock: the plane loops for ever
        a = Driver.start();
        // Waits until the airport list is non-empty, so every test starts with the stations
        // loaded.
        Driver.waitUntil(() -> !a.getAirports().isEmpty());
        map = a.getMap();
    }

    private void tap(LatLng... points) {
        // Calls the registered map-click listener directly, as a tap on the map would.
        for (LatLng p : points) map.getOnMapClickListener().onMapClick(p);
        wait(300);
    }

    /** Runs the clock a frame at a time, so that animations play. */
    private void wait(int ms) {
        // Rounds up to whole 16 ms frames: wait(50) runs 4 frames, 64 ms.
        for (int t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        wait(300);
    }

    private void back() {
        // A key down then a key up, as a hardware back press delivers them.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        wait(500);
    }

    /** A finger's tap at the middle of a view, sent through the window as a device does. */
    private void touch(int id) {
        View v = a.findViewById(id);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Window coordinates of the view's centre, so the touch is hit-tested as a finger's would
        // be, and a panel covering the view receives it instead.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The same downTime with an UP 50 ms later completes the gesture.
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        wait(300);
    }

    private boolean shown(int id) {
        return a.findViewById(id).isShown();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((TextInputLayout) a.findViewById(id)).getEditText().setText(value);
    }

    /** The waypoint markers (tagged with their index), in index order; the plane has no tag. */
    private List<Marker> points() {
        List<Marker> found = new ArrayList<>();
        for (Marker m : map.getMarkers()) if (m.getTag() != null) found.add(m);
        // Tags are Integer indices, so subtracting them sorts in ascending order.
        found.sort((x, y) -> (int) x.getTag() - (int) y.getTag());
        return found;
    }

    private Marker plane() {
        // The first untagged marker is the plane; null when there is none.
        for (Marker m : map.getMarkers()) if (m.getTag() == null) return m;
        return null;
    }

    private List<LatLng> positions() {
        List<LatLng> found = new ArrayList<>();
        for (Marker m : points()) found.add(m.getPosition());
        return found;
    }

    private String report() throws Exception {
        // The report screen is started later, so this waits for a started intent and then takes it
        // off the queue.
        Driver.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ResultadoActivity.class.getName(), started.getComponent().getClassName());
        // The report HTML travels in the "data" extra, the same extra ResultadoActivityTest
        // supplies.
        return started.getStringExtra("data");
    }

    @Test
    public void tapsAddNumberedPointsJoinedByALineWithThePlane() {
        tap(P1);
        assertEquals(a.getString(R.string.next_point), text(R.id.toolbar_text));
        assertEquals(Arrays.asList(P1), positions());
        // A single point draws no line and leaves the launch button hidden.
        assertTrue(map.getPolylines().isEmpty());
        assertFalse(shown(R.id.launch));

        tap(P2);
        assertEquals(Arrays.asList(P1, P2), positions());
        // Tags count from 0, so the second point's tag is 1.
        assertEquals(1, (int) points().get(1).getTag());
        assertEquals(Arrays.asList(P1, P2), map.getPolylines().get(0).getPoints());
        assertTrue(shown(R.id.launch));
        assertTrue(shown(R.id.delete));
        LatLng before = plane().getPosition();
        // 50 ms is four frames, enough for the looping plane to move and turn.
        wait(50);
        assertNotEquals(before, plane().getPosition());
        assertNotEquals(0, plane().getRotation(), 0);
    }

    @Test
    public void draggingAMarkerMovesItsPoint() {
        tap(P1, P2);
        Marker second = points().get(1);
        // A drag is simulated by calling the listener around setPosition, as the map does during a
        // real drag.
        map.getOnMarkerDragListener().onMarkerDragStart(second);
        second.setPosition(P3);
        map.getOnMarkerDragListener().onMarkerDragEnd(second);

        // Still one polyline: the drag redraws the line rather than adding another.
        assertEquals(1, map.getPolylines().size());
        assertEquals(Arrays.asList(P1, P3), map.getPolylines().get(0).getPoints());
    }

    @Test
    public void deleteListRemovesOnePointOrAll() {
        tap(P1, P2, P3);
        click(R.id.delete);
        ListView list = a.findViewById(R.id.lista_elementos_borrar);
        // Four rows: "All the points" first, then one row per point.
        assertEquals(4, list.getCount());
        assertEquals("All the points", list.getItemAtPosition(0));
        assertEquals("Point 3", list.getItemAtPosition(3));

        shadowOf(list).clickFirstItemContainingText("Point 2");
        wait(300);
        assertEquals(Arrays.asList(P1, P3), positions());
        // After Point 2 is removed, P3 is renumbered to tag 1.
        assertEquals(1, (int) points().get(1).getTag());
        assertEquals(Arrays.asList(P1, P3), map.getPolylines().get(0).getPoints());

        click(R.id.delete);
        shadowOf(list).clickFirstItemContainingText("All the points");
        wait(300);
        assertTrue(map.getMarkers().isEmpty());
        assertFalse(shown(R.id.launch));
        assertFalse(shown(R.id.delete));
    }

    @Test
    public void airportsButtonShowsStationsToTapAndHidesThem() throws Exception {
        assertTrue(shown(R.id.show_airports));
        click(R.id.show_airports);
        // Cast to DefaultClusterRenderer to map markers to their clusters and items.
        DefaultClusterRenderer<MapMarkerItem> renderer =
                (DefaultClusterRenderer<MapMarkerItem>) a.getClusterManager().getRenderer();
        Driver.waitUntil(() -> !map.getMarkers().isEmpty());
        // The first marker must be a cluster; its items give the bounds the camera should centre
        // on.
        Marker cluster = map.getMarkers().get(0);
        assertNotNull(renderer.getCluster(cluster));
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        for (MapMarkerItem item : renderer.getCluster(cluster).getItems()) bounds.include(item.getPosition());
        float zoom = map.getCameraPosition().zoom;

        // Tapping the cluster centres the camera on its items' bounds and zooms in.
        map.getOnMarkerClickListener().onMarkerClick(cluster);
        assertEquals(bounds.build().getCenter(), map.getCameraPosition().target);
        assertTrue(map.getCameraPosition().zoom > zoom);

        // Reports the camera as idle, so markers are rendered again at the new zoom and single
        // stations appear.
        map.getOnCameraIdleListener().onCameraIdle();
        // The first airport is expected to be LEMD, as the launch panel shows later.
        MapMarkerItem lemd = a.getAirports().get(0);
        Driver.waitUntil(() -> renderer.getMarker(lemd) != null);
        map.getOnMarkerClickListener().onMarkerClick(renderer.getMarker(lemd));
        tap(P1);
        Marker first = points().get(0);
        // Choosing the station and then tapping P1 gives two points, the first placed at the
        // station.
        assertEquals(lemd.getPosition(), first.getPosition());
        // Station points use ic_glyph_2 drawn at 26 × 26 and plain points do not, checked by
        // comparing bitmaps.
        Bitmap glyph = Utils.drawableToBitmap(a.getDrawable(R.drawable.ic_glyph_2), 26, 26, a.getResources());
        assertTrue(glyph.sameAs(first.getIcon().getBitmap()));
        assertFalse(glyph.sameAs(points().get(1).getIcon().getBitmap()));
        click(R.id.launch);
        // The launch panel names the first point by its station code.
        assertEquals("LEMD", text(R.id.point));

        click(R.id.show_airports);
        // Hiding the stations leaves three markers: the two points and the plane.
        Driver.waitUntil(() -> map.getMarkers().size() == 3);
    }

    @Test
    public void openPanelsCoverTheAirportsButton() {
        tap(P1, P2);
        // With each panel open, a touch on the airports button must land on the panel and not
        // select the button; back closes the panel before the next round.
        for (int panel : new int[]{R.id.launch, R.id.delete}) {
            click(panel);
            touch(R.id.show_airports);
            assertFalse(a.findViewById(R.id.show_airports).isSelected());
            back();
        }
        // With no panel open, the same touch reaches the button and selects it.
        touch(R.id.show_airports);
        assertTrue(a.findViewById(R.id.show_airports).isSelected());
    }

    @Test
    public void launchPanelTakesEachPointAndSendsTheRoute() throws Exception {
        click(R.id.launch);
        // With no points, launch shows only a toast and the sheet stays hidden.
        assertEquals("First you must to mark some points", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(R.id.sheet));

        tap(P1, P2);
        click(R.id.launch);
        assertTrue(shown(R.id.sheet));
        assertEquals("POINT 1 / 2", text(R.id.point_label));
        assertEquals(3, ((Spinner) a.findViewById(R.id.spinner)).getCount());
        click(R.id.date_select);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The hour is shown unpadded and the minutes padded, so 9 and 5 read "9:05".
        assertEquals("9:05", text(R.id.date_select));

        // Go with empty fields stays on point 1 and animates the level field to flag it.
        click(R.id.go_button);
        assertEquals("POINT 1 / 2", text(R.id.point_label));
        assertNotNull(a.findViewById(R.id.input_level).getAnimation());
        type(R.id.input_speed, "120");
        type(R.id.input_level, "45");
        click(R.id.go_button);
        assertEquals("POINT 2 / 2", text(R.id.point_label));
        click(R.id.previous);
        assertEquals("POINT 1 / 2", text(R.id.point_label));
        // Going back keeps the values entered for point 1.
        assertEquals("120", ((TextInputLayout) a.findViewById(R.id.input_speed)).getEditText().getText().toString());
        click(R.id.go_button);
        type(R.id.input_speed, "90");
        type(R.id.input_level, "30");
        click(R.id.go_button);
        String html = report();
        // The report must contain today's date as yyyyMMdd followed by the chosen time 0905.
        String name = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "0905";
        // Levels appear with an FL prefix and speeds with an IAS suffix.
        assertTrue(html, html.contains(name) && html.contains("FL45") && html.contains("120 IAS")
                && html.contains("FL30") && html.contains("90 IAS"));

        click(R.id.launch);
        // check_same applies one speed and level to every point, so a single go sends the route.
        click(R.id.check_same);
        type(R.id.input_speed, "150");
        type(R.id.input_level, "60");
        click(R.id.go_button);
        html = report();
        // split yields three parts when the text occurs exactly twice and not at the very end,
        // meaning once per point.
        assertTrue(html, html.split("FL60").length == 3 && html.split("150 IAS").length == 3);
    }

    @Test
    public void launchPanelReopensAtTheFirstPoint() {
        tap(P1, P2);
        click(R.id.launch);
        type(R.id.input_speed, "120");
        type(R.id.input_level, "45");
        click(R.id.go_button);
        assertEquals("POINT 2 / 2", text(R.id.point_label));
        // Back closes the panel midway; reopening starts again at point 1 with no previous button.
        back();
        click(R.id.launch);
        assertEquals("POINT 1 / 2", text(R.id.point_label));
        assertFalse(shown(R.id.previous));
        type(R.id.input_speed, "120");
        type(R.id.input_level, "45");
        click(R.id.go_button);
        assertEquals("POINT 2 / 2", text(R.id.point_label));
    }

    @Test
    public void leavingTheTabStopsThePlaneAndTheDragListener() {
        tap(P1, P2);
        Marker plane = plane();
        click(R.id.metar);
        // Leaving for the metar tab clears the drag listener.
        assertNull(map.getOnMarkerDragListener());
        LatLng at = plane.getPosition();
        // 500 ms of frames with no plane movement shows that the animation has stopped.
        wait(500);
        assertEquals(at, plane.getPosition());
    }

    @Test
    public void tutorialLinkHidesTheTutorialForGood() {
        assertTrue(shown(R.id.tuto));
        click(R.id.link);
        wait(500);
        assertFalse(shown(R.id.tuto));

        click(R.id.metar);
        // The tutorial stays hidden after leaving the tab and coming back.
        click(R.id.rutas);
        assertFalse(shown(R.id.tuto));
    }

    @Test
    public void backClosesTheLaunchPanelThenTheDeletePanel() {
        tap(P1, P2);
        click(R.id.launch);
        assertTrue(shown(R.id.sheet));
        back();
        assertFalse(shown(R.id.sheet));

        click(R.id.delete);
        assertTrue(shown(R.id.lista_elementos_borrar));
        // Back closes the open panel first; once the delete list is closed, the launch button
        // shows again.
        back();
        assertFalse(shown(R.id.lista_elementos_borrar));
        assertTrue(shown(R.id.launch));
    }

    @Test
    public void infoButtonsOpenHelpDialogsThatClose() {
        tap(P1, P2);
        click(R.id.launch);
        for (int info : new int[]{R.id.info_1, R.id.info_2}) {
            click(info);
            Dialog help = ShadowDialog.getLatestDialog();
            assertTrue(help.isShowing());
            // Each help dialog has its own close view, looked up inside the dialog.
            help.findViewById(R.id.close).performClick();
            assertFalse(help.isShowing());
        }
    }
}
