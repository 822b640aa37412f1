/*
 * Tests RadarManager's timestamp download against a local HTTP server that serves only the list
 * path, with the answer and status each test sets. The class is the TilesListener: onTilesLoaded
 * records its flag, and load waits for that flag and then returns the manager's radar data. Each
 * test can therefore check both the success flag and the parsed timestamps, colors, zoom and
 * opacity.
 */
package app.radar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.api.VolleyClient;
import timeline.TilesListener;

@RunWith(RobolectricTestRunner.class)
public class RadarManagerTest implements TilesListener {
    private HttpServer server;
    private volatile String answer;
    private volatile int status = 200;
    /**
     * Null means no callback has arrived yet. load resets it before each request, so a result from
     * the previous load is not taken for the new one.
     */
    private Boolean loaded;

    @Override public void onTilesLoaded(boolean list) { loaded = list; }
    @Override public void onFrameChanged() { }
    @Override public void onIndexSelected(int index) { }

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any other path gets the server's 404, so a request sent elsewhere fails instead of
        // reaching this answer.
        server.createContext("/app/radar/timestamp/list.json", exchange -> {
            byte[] out = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        System.setProperty(VolleyClient.SERVICES_BASE, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private RadarData load(String json) throws InterruptedException {
        answer = json;
        loaded = null;
        RadarManager manager = RadarManager.getInstance(RuntimeEnvironment.getApplication());
        manager.loadTimestamps(this);
        // Waits up to 1500 rounds of 10 ms, about 15 s, running main-looper tasks so the listener
        // can be called. assertNotNull then fails if it never was.
        for (int i = 0; i < 1500 && loaded == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(loaded);
        return manager.getRadarData();
    }

    @Test
    public void fullAnswerKeepsFramesWithin24HoursAndTheScaleColors() throws Exception {
        // Frames are placed around the current time in seconds, and 86400 s is 24 hours. now-90000
        // and now+90000 fall outside the filter, while now-3600 and now+82800 fall inside. The
        // unfiltered list keeps all four in order.
        int now = (int) (System.currentTimeMillis() / 1000);
        RadarData data = load("{\"data\":[" + (now - 90000) + "," + (now - 3600) + "," + (now + 82800) + "," + (now + 90000) + "],"
                + "\"escalas\":{\"radar\":{\"valores\":[{\"color\":\"#01\"},{\"color\":\"#02\"}],\"max\":{\"color\":\"#ff\"}}},"
                + "\"zoom\":8,\"opacidad\":{\"android\":0.6}}");
        assertTrue(loaded);
        assertEquals(Arrays.asList(now - 90000, now - 3600, now + 82800, now + 90000), data.getTimestamps());
        assertEquals(Arrays.asList(now - 3600, now + 82800), data.getFilteredTimestamps());
        // The colors are the valores entries in order, followed by the max color.
        assertEquals(Arrays.asList("#01", "#02", "#ff"), data.getColors());
        assertEquals(8, data.getZoom());
        assertEquals(0.6, data.getOpacity(), 0);
    }

    @Test
    public void partialAnswersTakeDefaultsOrFail() throws Exception {
        // Empty data and valores still count as loaded. With zoom absent and opacidad empty, the
        // defaults are zoom 10 and opacity 0.3.
        RadarData data = load("{\"data\":[],\"escalas\":{\"radar\":{\"valores\":[]}},\"opacidad\":{}}");
        assertTrue(loaded);
        assertEquals(10, data.getZoom());
        assertEquals(0.3, data.getOpacity(), 0);

        // A missing escalas, a missing data list or a 500 status each make onTilesLoaded report
        // false.
        load("{\"data\":[1700000000],\"opacidad\":{}}");
        assertFalse(loaded);
        load("{\"escalas\":{\"radar\":{\"valores\":[]}},\"opacidad\":{}}");
        assertFalse(loaded);
        status = 500;
        load("{}");
        assertFalse(loaded);
    }
}
