/*
 * Robolectric tests of the "more" submenu and the weather-model screen it opens: the frame tile
 * overlays, the level slider, the play button, arrow stepping, the account link, and cleanup on
 * leaving. Expected frame names and labels are computed from the wall clock in the same way. The
 * current time is floored to a 3-hour UTC step and offset by whole steps, so image(n) and time(n)
 * both name the frame n steps from the current one. openModels sets the system animator scale
 * before starting the app, and the tests show that this picks between the play button and the
 * arrows. The tests then drive views by id through tap, which follows each click with Driver.idle.
 */
package com.cyrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlay;
import com.cyrotix.map.MapFragment;
import com.cyrotix.map.RouteFragment;
import com.cyrotix.map.SubscriptionFragment;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import timeline.PressureLevel;
import timeline.WeatherTileProvider;
import utiles.VerticalSlider;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    /** The services list a model frame every 3 hours of UTC. */
    private static final long STEP = 3 * 3600_000L;
    private MainActivity activity;
    private GoogleMap map;

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void tap(int id) {
        view(id).performClick();
        Driver.idle();
    }

    /** Taps an arrow and returns the time label after the next frame, which (drawn on a device,
     * not under Robolectric) tells the tree observer of the scroll change. */
    private String step(int arrow) {
        tap(arrow);
        // dispatchOnScrollChanged is not public API, so it is called by reflection; it runs the
        // scroll listeners that update the floating time label.
        ReflectionHelpers.callInstanceMethod(view(R.id.progress_meteored).getViewTreeObserver(), "dispatchOnScrollChanged");
        return text(R.id.hora_flotante);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Opens "more", then "modelos", with animations on or off, and waits for the frames. */
    private void openModels(float animatorScale) throws Exception {
        // Written before Driver.start, so anything the app reads at startup already sees the
        // chosen scale.
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, animatorScale);
        activity = Driver.start();
        map = activity.getMap();
        tap(R.id.more);
        tap(R.id.modelos);
        Driver.waitUntil(() -> view(R.id.hora_flotante).getVisibility() == View.VISIBLE);
    }

    /** The image of the frame steps after the current one, as the services name it. */
    private static String image(int steps) {
        // For example, at 14:20 UTC the floor is 12:00, so image(1) names the 15:00 frame and the
        // string ends in "15".
        return DateTimeFormatter.ofPattern("yyyyMMddHH").withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli((System.currentTimeMillis() / STEP + steps) * STEP));
    }

    /** The time label of that frame. */
    private static String time(int steps) {
        // The same instant, formatted in the JVM's default zone with a US 12-hour clock and
        // upper-cased, for example "3:00 PM".
        return DateTimeFormatter.ofPattern("h:mm a", Locale.US).withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli((System.currentTimeMillis() / STEP + steps) * STEP)).toUpperCase();
    }

    private static String url(TileOverlay overlay) {
        // Asks for tile x=3, y=4 at zoom 7, so the URL holds "7/3/4/"; the cast throws
        // ClassCastException for an overlay that is not a weather overlay.
        return ((WeatherTileProvider) overlay.getTileProvider()).getTileUrl(3, 4, 7).toString();
    }

    /** "more" opens the submenu and keeps the previous tab checked; a tap outside closes it. */
    @Test
    public void moreOpensTheSubmenuAndKeepsTheTab() throws Exception {
        // setup() is kept on the controller so the same activity can be recreated further down.
        ActivityController<MainActivity> app = Driver.launch().setup();
        activity = app.get();
        tap(R.id.more);
        assertEquals(View.VISIBLE, view(R.id.fake_submenu).getVisibility());
        // The routes tab stays selected even though "more" was tapped.
        assertEquals(R.id.rutas, activity.getBottomNavigation().getSelectedItemId());
        tap(R.id.fake_submenu);
        assertEquals(View.GONE, view(R.id.fake_submenu).getVisibility());

        // Recreated (as on a rotation), the activity still knows the tab to keep.
        activity = app.recreate().get();
        Driver.idle();
        tap(R.id.more);
        assertEquals(View.VISIBLE, view(R.id.fake_submenu).getVisibility());
        assertEquals(R.id.rutas, activity.getBottomNavigation().getSelectedItemId());
    }

    /** "modelos" draws the first level's frames, selects the first after now, builds the timeline
     * whose hour labels each fit their cell on one line on a 360 dp screen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void modelsDrawTheFirstLevel() throws Exception {
        openModels(1f);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_overlay) instanceof MapFragment);
        // One overlay per frame; only the one for image(1), the first frame after now, is opaque
        // (transparency 0), and the rest are fully transparent.
        assertEquals(5, map.getTileOverlays().size());
        for (TileOverlay overlay : map.getTileOverlays()) {
            // Expected URL shape: base, then zoom/x/y, a ten-digit frame hour, then the level,
            // pl300 for the first level.
            assertTrue(url(overlay), url(overlay).matches(PressureLevel.getBaseUrl() + "7/3/4/\\d{10}_pl300@2x.png"));
            assertEquals(url(overlay).contains(image(1)) ? 0f : 1f, overlay.getTransparency(), 0f);
        }
        assertEquals(time(1), text(R.id.hora_flotante));
        for (int i = 0; i <= 9; i++) {
            // Tags 0 to 9 mark the ten hour cells of the strip; native graphics mode makes the
            // line count come from real text measurement.
            assertEquals(1, ((TextView) view(R.id.progress_meteored).findViewWithTag(i)).getLineCount());
        }
        assertEquals(8f, map.getMaxZoomPreference(), 0f);
    }

    /** The level slider selects another level, labels it and replaces the frames. */
    @Test
    public void levelSliderReplacesTheFrames() throws Exception {
        openModels(1f);
        VerticalSlider slider = (VerticalSlider) view(R.id.seekBar);
        // One step below the slider's maximum selects pl350; every overlay must then be rebuilt
        // for that level, still five of them.
        slider.setProgress(slider.getMax() - 1);
        Driver.idle();
        assertEquals("pl350", text(R.id.nivel));
        assertEquals(1f / 14, ((ConstraintLayout.LayoutParams) view(R.id.nivel).getLayoutParams()).verticalBias, 1e-6);
        assertEquals(5, map.getTileOverlays().size());
        for (TileOverlay overlay : map.getTileOverlays()) {
            assertTrue(url(overlay), url(overlay).endsWith("_pl350@2x.png"));
        }
    }

    /** Animations on: play runs the timeline and shows pause; a second tap stops it. */
    @Test
    public void playRunsAndStopsTheTimeline() throws Exception {
        openModels(1f);
        // Frames come only as the clock is moved on, as on a device.
        ShadowChoreographer.setPaused(true);
        ImageButton play = (ImageButton) view(R.id.play_mapa);
        View strip = view(R.id.progress_meteored);
        int start = strip.getScrollX();
        tap(R.id.play_mapa);
        assertEquals(R.drawable.ic_pause, shadowOf(play.getDrawable().getCurrent()).getCreatedFromResId());
        // idleFor moves the paused clock on three seconds, so animation frames run and the strip
        // must have scrolled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int moved = strip.getScrollX();
        assertTrue(moved + " > " + start, moved > start);
        tap(R.id.play_mapa);
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable().getCurrent()).getCreatedFromResId());
        // Once stopped, three more seconds must leave the scroll exactly where it was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(moved, strip.getScrollX());
    }

    /** Animations off: the arrows step through the frames, wrapping at both ends. */
    @Test
    public void arrowsStepAndWrap() throws Exception {
        openModels(0f);
        assertEquals(View.VISIBLE, view(R.id.boton_izda).getVisibility());
        assertNotNull(((ImageButton) view(R.id.boton_izda)).getDrawable());
        // From the first frame after now (index 2) back to the first, round to the last and on to the first.
        for (int frame = 0; frame >= -1; frame--) {
            // Frame index i is offset i - 1 from now, so the indices 0 to 9 cover time(-1) to
            // time(8); two left steps from index 2 give time(0), then time(-1).
            assertEquals(time(frame), step(R.id.boton_izda));
        }
        // Left from index 0 wraps to index 9, which is time(8).
        assertEquals(time(8), step(R.id.boton_izda));
        // Right from the last frame wraps back to the first, time(-1).
        assertEquals(time(-1), step(R.id.boton_dcha));
    }

    /** "account" opens the subscription screen; its link goes back to the routes tab. */
    @Test
    public void accountLinkGoesBackToRoutes() throws Exception {
        activity = Driver.start();
        tap(R.id.more);
        tap(R.id.account);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_overlay) instanceof SubscriptionFragment);
        // The link returns to RouteFragment and selects the routes tab again.
        tap(R.id.enlace_gplay);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_overlay) instanceof RouteFragment);
        assertEquals(R.id.rutas, activity.getBottomNavigation().getSelectedItemId());
    }

    /** Leaving the models screen removes its overlays, and its scroll listener: the radar gets no model frames. */
    @Test
    public void leavingModelsRemovesTheOverlays() throws Exception {
        openModels(0f);
        // One step first, so the strip's scroll listener has fired at least once before the screen
        // is left.
        step(R.id.boton_izda);
        tap(R.id.rutas);
        assertEquals(0, map.getTileOverlays().size());
        tap(R.id.radares);
        Driver.waitUntil(() -> !map.getTileOverlays().isEmpty());
        // Fires the scroll event again on the radar tab; any overlay that a leftover models
        // listener added would carry a WeatherTileProvider.
        ReflectionHelpers.callInstanceMethod(view(R.id.progress_meteored).getViewTreeObserver(), "dispatchOnScrollChanged");
        for (TileOverlay overlay : map.getTileOverlays()) {
            assertFalse(overlay.getTileProvider() instanceof WeatherTileProvider);
        }
    }
}
