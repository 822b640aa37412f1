/*
 * Robolectric tests for the weather timeline. FrameTimeline is a shared list of WeatherTile
 * frames; TileOverlayManager attaches tile overlays to a window of frames around an index and
 * reports selection and frame changes through TilesListener; PressureLevel and WeatherLayer turn
 * levels and layer names into tile URLs. The test class is the listener itself: it counts frame
 * changes and records the selected index. Each test gets a new activity holding the stub map
 * fragment, whose GoogleMap only records overlays.
 */
package timeline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest implements TilesListener {
    /**
     * A single shared instance, so frames from one test stay into the next unless setUp clears
     * them.
     */
    private final FrameTimeline timeline = FrameTimeline.getInstance();
    private GoogleMap map;
    /**
     * -1 means no onIndexSelected call has arrived.
     */
    private int selected = -1;
    private int changes;

    @Override public void onTilesLoaded(boolean list) { }
    @Override public void onFrameChanged() { changes++; }
    @Override public void onIndexSelected(int index) { selected = index; }

    @Before
    public void setUp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SupportMapFragment fragment = new SupportMapFragment();
        // commitNow creates the fragment's view at once, and with it the map that getMapAsync
        // hands out.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.getMapAsync(ready -> map = ready);
        // getMapAsync posts its callback to the main looper, so map stays null until the looper is
        // idled here.
        shadowOf(Looper.getMainLooper()).idle();
        timeline.clear();
    }

    /** Ten frames an hour apart, the first `past` of them before now. */
    private ArrayList<WeatherTile> frames(int past) {
        ArrayList<WeatherTile> tiles = new ArrayList<>();
        // The base time is a minute ahead of now, so frame number past is still in the future when
        // the manager reads the clock; with past = 3, frames 0 to 2 are 3, 2 and 1 hours back and
        // frame 3 is the first future one.
        long now = System.currentTimeMillis() + 60000;
        for (int i = 0; i < 10; i++) tiles.add(new WeatherTile(now + (i - past) * 3600000L, "f" + i));
        return tiles;
    }

    /** One digit per frame: 1 where the frame has an overlay. */
    private String attached() {
        StringBuilder s = new StringBuilder();
        // A frame counts as attached while its overlay is non-null; releasing a frame is expected
        // to set its overlay back to null.
        for (int i = 0; i < timeline.size(); i++) s.append(timeline.getTile(i).getOverlay() == null ? 0 : 1);
        return s.toString();
    }

    private float transparency(int frame) {
        return timeline.getTile(frame).getOverlay().getTransparency();
    }

    @Test
    public void timelineClampsIndexesAndReleasesFramesOutsideTheWindow() {
        // An empty timeline gives null for index 0 instead of throwing.
        assertNull(timeline.getTile(0));
        for (WeatherTile tile : frames(0)) {
            tile.setOverlay(map.addTileOverlay(new TileOverlayOptions()));
            timeline.addTile(tile);
        }
        // Indexes out of range are clamped: -4 gives the first frame and 12 the last.
        assertEquals("f0", timeline.getTile(-4).getImageName());
        assertEquals("f9", timeline.getTile(12).getImageName());

        // Radius 2 around frame 5 keeps frames 3 to 7 and releases the rest, also removing their
        // overlays from the map, as the count of 5 shows.
        timeline.releaseAround(5, 2);
        assertEquals("0001111100", attached());
        assertEquals(5, map.getTileOverlays().size());
        timeline.releaseAround(5, 0);
        // Radius 0 still leaves frames 4 to 6 attached, one either side of the centre.
        assertEquals("0000111000", attached());
    }

    @Test
    public void prefetcherLoadsWindowsWrapsAtTheLastFrameAndShowsTheSelectedOne() {
        TileOverlayManager manager = new TileOverlayManager(this, RuntimeEnvironment.getApplication(), map, 4, 0, 0);
        for (WeatherTile tile : frames(0)) timeline.addTile(tile);
        // The centre plus radius 2 on each side: frames 2 to 6.
        manager.prefetch(4, 2);
        assertEquals("0011111000", attached());
        timeline.releaseAll();
        manager.prefetch(8, 3);
        // Radius 3 around frame 8 would run past frame 9, so the window is cut at the end: frames
        // 5 to 9.
        assertEquals("0000011111", attached());
        timeline.releaseAll();
        manager.prefetch(9, 3);
        // At the last frame the window wraps instead: frames 8 and 9 plus the wrapped 0 to 2, but
        // not 6 and 7.
        assertEquals("1110000011", attached());
        timeline.releaseAll();
        manager.prefetch(0, 0);
        manager.prefetch(0, 1);
        assertEquals("1100000000", attached());
        // Radius 0, then radius 1 at frame 0 leave frames 0 and 1 with only two overlays on the
        // map, so prefetching an attached frame again adds no second overlay.
        assertEquals(2, map.getTileOverlays().size());
        assertEquals(PressureLevel.getBaseUrl() + "5/6/7/f1_pl500@2x.png",
                ((UrlTileProvider) timeline.getTile(1).getOverlay().getTileProvider()).getTileUrl(6, 7, 5).toString());

        manager.selectFrame(1);
        manager.selectFrame(0);
        // The selected frame is opaque (transparency 0) and the one selected before it hidden
        // (transparency 1), with one onFrameChanged per selectFrame call.
        assertEquals(0f, transparency(0), 0);
        assertEquals(1f, transparency(1), 0);
        assertEquals(2, changes);
    }

    @Test
    public void overlayManagerStartsAtTheFirstFutureFrameUnlessPreloadCountIsSet() {
        new TileOverlayManager(this, RuntimeEnvironment.getApplication(), map, 0, 0, 0).setFrames(frames(3));
        // With frames(3) the first future frame is 3: it is selected and shown opaque, and frames
        // 1 to 5 are attached.
        assertEquals(3, selected);
        assertEquals("0111110000", attached());
        assertEquals(0f, transparency(3), 0);

        new TileOverlayManager(this, RuntimeEnvironment.getApplication(), map, 0, 6, 0).setFrames(frames(3));
        // With 6 as the fifth constructor argument, frame 6 is selected instead of the first
        // future one.
        assertEquals(6, selected);
        assertEquals(0f, transparency(6), 0);

        selected = -1;
        new TileOverlayManager(this, RuntimeEnvironment.getApplication(), null, 0, 0, 0).setFrames(frames(3));
        // Without a map, setFrames selects nothing and the listener is never called.
        assertEquals(-1, selected);
    }

    @Test
    public void pressureLevelsByIndexAndNameFallBackToPl1000() {
        for (PressureLevel level : PressureLevel.values()) {
            // Each level round-trips through both its index and its name.
            assertSame(level, PressureLevel.fromLevelIndex(level.getLevel()));
            assertSame(level, PressureLevel.fromName(level.getName()));
        }
        // An index or a name that matches no level gives pl1000.
        assertSame(PressureLevel.pl1000, PressureLevel.fromLevelIndex(-1));
        assertSame(PressureLevel.pl1000, PressureLevel.fromName("PL300"));
    }

    @Test
    public void weatherLayerBasePathsByTileSet() {
        String tiles = "https://services.weather-service.example/img/";
        // The four wave sets share the wam012 path and radar has its own; other names, including
        // "Radar" with a capital, fall to the flight path, so the match is case-sensitive.
        for (String wave : new String[] {"oleajealtura", "oleajetotal", "oleajeviento", "oleajefondo"}) {
            assertEquals(tiles + "tiles/wam012/", WeatherLayer.getBaseUrl(wave));
        }
        assertEquals(tiles + "radar/tiles/", WeatherLayer.getBaseUrl("radar"));
        assertEquals(tiles + "tiles/flight/", WeatherLayer.getBaseUrl("precip"));
        assertEquals(tiles + "tiles/flight/", WeatherLayer.getBaseUrl("Radar"));
    }
}
