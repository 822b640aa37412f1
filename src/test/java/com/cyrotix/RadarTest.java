/*
 * Robolectric tests drive the main activity into the radar tab and check what it shows: the frame
 * timeline, the map's tile overlays around the selected frame, the colour legend, the hour and
 * date labels, the play and step controls, the layers sheet, and leaving the tab. The helpers
 * share the activity and map fields that openRadar sets. Since the choreographer is paused,
 * nothing runs until the main looper's clock is advanced, so every step that needs the UI to react
 * is followed by frame(). FrameTimeline is read through its shared instance, so overlays and
 * labels are compared against the frames it holds.
 */
package com.cyrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import app.radar.RadarOverlay;
import app.radar.RadarTileProvider;
import com.cyrotix.map.RadarFragment;
import com.cyrotix.map.RouteFragment;
import timeline.FrameTimeline;
import timeline.TilesListener;

@RunWith(RobolectricTestRunner.class)
public class RadarTest {
    /**
     * Obtained through getInstance(), so it holds whatever frames the radar tab loaded; the
     * helpers below index into it by position.
     */
    private final FrameTimeline frames = FrameTimeline.getInstance();
    private MainActivity activity;
    private GoogleMap map;

    /** Starts the app and opens the radar tab. */
    private void openRadar() throws Exception {
        activity = Driver.start();
        // The timeline animates forever, so frames run only as the clock advances (frame()). The
        // clock starts ten minutes on, as on a device: ValueAnimator takes a negative start time
        // for "not started", which would undo the seek (a second a frame) to the selected frame.
        ShadowChoreographer.setPaused(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // The lambda assigns map as a side effect, so map stays null until the activity has one;
        // every later helper relies on it being set.
        waitFor(() -> (map = activity.getMap()) != null);
        tap(R.id.radares);
        // Overlays appearing marks the end of loading, after which tests read frames and
        // map.getTileOverlays() directly.
        waitFor(() -> !map.getTileOverlays().isEmpty());
    }

    /** One frame of 16 ms, with the scroll-changed call of its draw pass, which Robolectric skips. */
    private void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        // Reached through reflection because it cannot be called directly from here; listeners
        // registered for scroll changes then run once per frame, as on a device.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    /** The button shows pause while the hour label moves on within a second, play while it stays. */
    private void assertPlaying(boolean playing) {
        ImageButton button = activity.findViewById(R.id.play_mapa);
        // getCurrent() gives the drawable actually shown by a container drawable, and its shadow
        // reports which resource it was inflated from.
        assertEquals(playing ? R.drawable.ic_pause : R.drawable.ic_play, shadowOf(button.getDrawable().getCurrent()).getCreatedFromResId());
        String before = text(R.id.hora_flotante);
        // 64 frames of 16 ms is 1024 ms, just over the second within which a playing timeline must
        // change the hour label.
        for (int i = 0; i < 64; i++) {
            frame();
        }
        assertEquals(playing, !before.equals(text(R.id.hora_flotante)));
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        // At most 500 rounds of one frame plus a real 10 ms sleep, about 5 s of wall time; the
        // sleep lets work on other threads finish between frames.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            frame();
            Thread.sleep(10);
        }
        // Checks once more, so a condition that became true on the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        // Two frames after the click let posted work and a redraw run before the caller asserts.
        frame();
        frame();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Frame i's time in the given pattern. */
    private String time(String pattern, int i) {
        // The labels are compared against this string, so they pass only if they are formatted in
        // the same default zone and US locale.
        return DateTimeFormatter.ofPattern(pattern, Locale.US).withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(frames.getTile(i).getTimestamp()));
    }

    /** The hour and date labels show frame i's time. */
    private void assertLabelsShow(int i) {
        assertEquals(time("h:mm a", i), text(R.id.hora_flotante));
        assertEquals(time("EEEE d", i), text(R.id.fecha_flotante));
    }

    /** The radar overlays on the map, by the timestamp their tiles come from. */
    private ArrayList<String> overlayTimestamps() {
        ArrayList<String> shown = new ArrayList<>();
        for (TileOverlay overlay : map.getTileOverlays()) {
            // Asks each overlay's provider for the tile at x 3, y 7, zoom 5, so the expected
            // suffix reads size 512, then zoom 5, x 3, y 7.
            String url = ((RadarTileProvider) overlay.getTileProvider()).getTileUrl(3, 7, 5).toString();
            String prefix = "https://services.weather-service.example/img/radar/tiles/";
            assertTrue(url, url.startsWith(prefix) && url.endsWith("/512/5/3/7.png"));
            // Drops the prefix and the 14-character suffix "/512/5/3/7.png", leaving the segment
            // that is matched against a frame's getImageName().
            shown.add(url.substring(prefix.length(), url.length() - 14));
        }
        return shown;
    }

    /**
     * Image names of all frames in timeline order; the layers test compares them against each hour
     * filter.
     */
    private ArrayList<String> frameNames() {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < frames.size(); i++) {
            names.add(frames.getTile(i).getImageName());
        }
        return names;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void openingShowsFramesNearTheSelectedOneWithLegendAndLabels() throws Exception {
        openRadar();
        // The stand-in serves a frame every 10 minutes over the last 24 hours, all kept.
        assertEquals(144, frames.size());
        // The first and last frames lie exactly 143 × 600000 ms apart, consistent with 144 frames
        // spaced evenly.
        assertEquals(143 * 600000, frames.getTile(143).getTimestamp() - frames.getTile(0).getTimestamp());
        ArrayList<String> shown = overlayTimestamps();
        // Five overlays: the selected frame and two on each side.
        assertEquals(5, shown.size());
        // The selected frame is the seventh from the end: with 144 frames that is index 137, so
        // the loop covers 135 to 139.
        int selected = frames.size() - 7;
        for (int i = selected - 2; i <= selected + 2; i++) {
            // overlayTimestamps() follows the order of map.getTileOverlays(), so the index of a
            // frame's name in shown also picks its overlay.
            TileOverlay overlay = map.getTileOverlays().get(shown.indexOf(frames.getTile(i).getImageName()));
            // The selected frame's overlay has transparency 0.7; its neighbours have 1, which in
            // the Maps API draws nothing.
            assertEquals(i == selected ? 0.7f : 1f, overlay.getTransparency(), 1e-6);
        }
        assertLabelsShow(selected);
        // Each timeline cell shows its frame's hour and minutes; the time badge reads white on blue.
        View cell = activity.findViewById(R.id.progress_meteored).findViewWithTag(selected);
        // findViewWithTag(selected) needs each cell tagged with its Integer index; the cell text
        // is the upper-cased "h:mm a" form, for example "9:40 PM".
        assertEquals(time("h:mm a", selected).toUpperCase(), ((TextView) cell).getText().toString());
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.hora_flotante)).getCurrentTextColor());
        // The map's maximum zoom is capped at 10.
        assertEquals(10f, map.getMaxZoomPreference(), 0);

        // The legend's expected colours come from the services JSON under stubs/server, under
        // radar, then escalas, then radar.
        JSONObject scale = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/services.json")), "UTF-8"))
                .getJSONObject("radar").getJSONObject("escalas").getJSONObject("radar");
        // put() appends in place and returns the same array, so colors holds every value colour
        // followed by the max colour.
        JSONArray colors = scale.getJSONArray("valores").put(scale.getJSONObject("max"));
        ViewGroup legends = activity.findViewById(R.id.leyendas_layout);
        assertEquals(1, legends.getChildCount());
        // Drawn 20 px a stripe: each stripe's middle shows its colour.
        View bar = legends.getChildAt(0);
        // With N colours the bar is laid out 20N px wide and 10 px tall; for example, stripe 2
        // spans x 40 to 59 and is sampled at (50, 5).
        int width = 20 * colors.length();
        bar.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, width, 10);
        Bitmap drawn = Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(drawn));
        for (int i = 0; i < colors.length(); i++) {
            // Colours in the JSON carry no leading "#", which parseColor needs.
            assertEquals(Color.parseColor("#" + colors.getJSONObject(i).getString("color")), drawn.getPixel(20 * i + 10, 5));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.etiqueta_debil).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.etiqueta_fuerte).getVisibility());
    }

    @Test
    public void timelinePlaysWithAnimationsAndStepsWithArrowsWithout() throws Exception {
        openRadar();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_mapa).getVisibility());
        // Opening the tab starts playback.
        assertPlaying(true);
        tap(R.id.play_mapa);
        assertPlaying(false);
        tap(R.id.play_mapa);
        assertPlaying(true);
        // Event times use uptimeMillis, the clock that MotionEvent times are based on.
        long t = SystemClock.uptimeMillis();
        // A lone ACTION_DOWN on the timeline, with no UP, is enough to stop playback.
        activity.findViewById(R.id.progress_meteored).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertPlaying(false);

        // Animations off (animator duration scale 0): back to the tab, which now shows the arrows.
        Settings.Global.putFloat(activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0);
        tap(R.id.rutas);
        tap(R.id.radares);
        // Waits for the rebuilt tab to put its overlays back before reading labels.
        waitFor(() -> !map.getTileOverlays().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.boton_dcha).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.boton_izda).getVisibility());
        // With animations off nothing plays, so the labels stay on the selected frame, last - 6.
        int last = frames.size() - 1;
        assertLabelsShow(last - 6);
        tap(R.id.boton_dcha);
        assertLabelsShow(last - 5);
        // Five more taps move from last - 5 to last.
        for (int i = last - 4; i <= last; i++) {
            tap(R.id.boton_dcha);
        }
        assertLabelsShow(last);
        // Stepping right past the last frame wraps to index 0.
        tap(R.id.boton_dcha);
        assertLabelsShow(0);
        // Stepping left from index 0 wraps back to the last frame.
        tap(R.id.boton_izda);
        assertLabelsShow(last);
        tap(R.id.boton_izda);
        assertLabelsShow(last - 1);
        // Left after stepping, the tab's scroll listener goes too: the models screen gets no radar frames.
        tap(R.id.more);
        tap(R.id.modelos);
        waitFor(() -> !map.getTileOverlays().isEmpty());
        // The models screen adds its own overlays; an extra frame gives any leftover scroll
        // listener a chance to add radar ones.
        frame();
        for (TileOverlay overlay : map.getTileOverlays()) {
            // No overlay may be served by a RadarTileProvider.
            assertFalse(overlay.getTileProvider() instanceof RadarTileProvider);
        }
    }

    @Test
    public void fewerThanSevenFramesStartAtTheFirst() throws Exception {
        // The radar tab is never opened here; the overlay is built directly on the map, with a
        // listener that records the selected index.
        activity = Driver.start();
        waitFor(() -> (map = activity.getMap()) != null);
        // A one-element array lets the anonymous listener write the value; -1 means it was never
        // called.
        int[] selected = {-1};
        TilesListener listener = new TilesListener() {
            @Override public void onTilesLoaded(boolean list) { }
            @Override public void onFrameChanged() { }
            @Override public void onIndexSelected(int index) { selected[0] = index; }
        };
        // Three timestamps 600 s apart: the usual seventh-from-the-end choice would be index -4,
        // so the selection must fall on index 0.
        new RadarOverlay(listener, activity, map, 0, 0.3).setTimestamps(new ArrayList<>(Arrays.asList(1700000000, 1700000600, 1700001200)));
        assertEquals(0, selected[0]);
    }

    /**
     * Native graphics on a 360 dp, xhdpi screen give real text layout, so the line counts and
     * widths below are those of a small phone.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void layersSheetFiltersHoursAndSetsTheMapType() throws Exception {
        openRadar();
        FloatingActionButton layers = activity.findViewById(R.id.despliega_capas);
        tap(R.id.despliega_capas);
        assertTrue(layers.isExpanded());
        RadioGroup hours = activity.findViewById(R.id.radiogroup);
        // The hour spans offered, in the order of the radio group's children.
        int[] h = {3, 6, 12, 18, 24};
        for (int i = 0; i < 5; i++) {
            TextView choice = (TextView) hours.getChildAt(i);
            assertEquals(h[i] + " hours", choice.getText().toString());
            // Shown whole: on one line, inside the sheet.
            assertEquals(1, choice.getLineCount());
            // getRight() is relative to the radio group, so it must not exceed the group's width.
            assertTrue(choice.getRight() <= hours.getWidth());
        }
        // Each choice keeps its own span; 24 hours brings all frames back (as the other tests expect).
        ArrayList<String> all = frameNames();
        // Holds the previous frame count: each wider span must keep strictly more frames.
        int kept = 0;
        for (int i = 0; i < 5; i++) {
            if (i > 0) {
                // A choice closes the sheet, so from the second round on it is reopened first.
                tap(R.id.despliega_capas);
            }
            // A snapshot of the overlays before the choice; after retainAll below it must be
            // empty, meaning every old overlay was replaced.
            ArrayList<TileOverlay> before = new ArrayList<>(map.getTileOverlays());
            ArrayList<String> recent = new ArrayList<>();
            for (String name : all) {
                // Image names are epoch seconds; a frame is expected when its age in ms is below h
                // hours, for example below 10800000 ms for 3 hours.
                if (System.currentTimeMillis() - Long.parseLong(name) * 1000 < h[i] * 3600000L) {
                    recent.add(name);
                }
            }
            hours.getChildAt(i).performClick();
            frame();
            assertFalse(layers.isExpanded());
            assertEquals(recent, frameNames());
            assertTrue(frames.size() > kept);
            kept = frames.size();
            before.retainAll(map.getTileOverlays());
            assertTrue(before.isEmpty());
            // Overlays come back, and each one belongs to a frame inside the span.
            assertTrue(!map.getTileOverlays().isEmpty() && recent.containsAll(overlayTimestamps()));
        }
        assertEquals(all, frameNames());

        // Relief then map: the map type, and the chosen one marked.
        int[][] choices = {{R.id.selector_relieve, 4, R.id.selector_mapa}, {R.id.selector_mapa, 1, R.id.selector_relieve}};
        for (int[] choice : choices) {
            tap(R.id.despliega_capas);
            tap(choice[0]);
            assertEquals(choice[1], map.getMapType());
            // The chosen option's first child shows at alpha 0.6 and the other's at 0, which marks
            // the selection.
            assertEquals(0.6f, ((ViewGroup) activity.findViewById(choice[0])).getChildAt(0).getAlpha(), 0);
            assertEquals(0f, ((ViewGroup) activity.findViewById(choice[2])).getChildAt(0).getAlpha(), 0);
            assertFalse(layers.isExpanded());
        }

        tap(R.id.despliega_capas);
        Toolbar toolbar = activity.findViewById(R.id.toolbar_capas_mapas);
        // The back arrow is picked out by type, as the toolbar's ImageButton child.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) { // the back arrow
                toolbar.getChildAt(i).performClick();
            }
        }
        assertFalse(layers.isExpanded());
        tap(R.id.despliega_capas);
        assertTrue(layers.isExpanded());
        // The system back also collapses the sheet.
        activity.onBackPressed();
        assertFalse(layers.isExpanded());
    }

    @Test
    public void leavingTheTabRemovesTheRadarAndPutsTheMapBack() throws Exception {
        openRadar();
        tap(R.id.despliega_capas);
        tap(R.id.selector_relieve);
        assertEquals(4, map.getMapType());
        tap(R.id.rutas);
        // Leaving for the routes tab removes every tile overlay and resets the map type from 4 to
        // 1.
        assertTrue(map.getTileOverlays().isEmpty());
        assertEquals(1, map.getMapType());
    }

    /** Attached before the map is ready, as when restored, the tab has no map, and can still be left. */
    @Test
    public void aRadarTabAttachedBeforeTheMapCanBeLeft() throws Exception {
        // Paused before launch, so no frame runs while the fragment is attached.
        ShadowChoreographer.setPaused(true);
        ActivityController<MainActivity> app = Driver.launch().create();
        activity = app.get();
        // commitNow puts the radar fragment in place during create, before the map exists.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_overlay, new RadarFragment(), "radar").commitNow();
        // The rest of the lifecycle runs afterwards; the test passes once the activity has swapped
        // in a RouteFragment without throwing.
        app.start().postCreate(null).resume().visible();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_overlay) instanceof RouteFragment);
    }
}
