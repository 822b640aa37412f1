/*
 * Tests SearchApi and RouteApi against an in-process HTTP server on a free local port. Each test
 * sets the JSON answer and the status, runs a request, then checks the path and body the server
 * received and the listener call that came back. The class is its own SearchListener and
 * RouteListener, so every callback is stored in calls as an array in parameter order. While it
 * waits, call runs the Robolectric main looper so that callbacks posted to the main thread can
 * run.
 */
package app.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.cyrotix.FlightRoute;
import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.route.Route;
import app.route.Waypoint;

@RunWith(RobolectricTestRunner.class)
public class ApiTest implements SearchListener, RouteListener {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each entry is one listener call: {type, objects, txt, error} for a search and {type,
     * routeUrl, error} for a route. The tests read these arrays by position.
     */
    private final ArrayList<Object[]> calls = new ArrayList<>();
    private HttpServer server;
    /**
     * These fields are volatile because two threads share them: the server's handler thread writes
     * uri, body and hits and reads answer and status, while the test thread sets answer and status
     * and reads the rest.
     */
    private volatile String answer;
    private volatile String uri;
    private volatile String body;
    private volatile int status = 200;
    private volatile int hits;

    @Override
    public void onSearchResult(SearchType type, ArrayList<Object> objects, String txt, boolean error) {
        calls.add(new Object[] {type, objects, txt, error});
    }

    @Override
    public void onRouteResult(SearchType type, String routeUrl, boolean error) {
        calls.add(new Object[] {type, routeUrl, error});
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress reads back for the base URL.
        // A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            uri = exchange.getRequestURI().toString();
            body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            byte[] out = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
            // hits is counted only after the answer is sent and the exchange is closed, so call's
            // grace period starts once the client can have its response.
            hits++;
        });
        server.start();
        // Points the API classes at the local server through the property named by
        // VolleyClient.SERVICES_BASE. The paths asserted below are relative to this base.
        System.setProperty(VolleyClient.SERVICES_BASE, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The listener call for a request answered with json, or null if none came 0.5 s after the answer. */
    private Object[] call(String json, Runnable request) throws InterruptedException {
        answer = json;
        calls.clear();
        int before = hits;
        request.run();
        // The loop stops at the first listener call, after 50 rounds (about 0.5 s) once the server
        // has answered, or after 1500 rounds (about 15 s) in all. A request that never reaches the
        // server therefore waits the full 15 s before null is returned.
        for (int i = 0, after = 0; calls.isEmpty() && after < 50 && i < 1500; i++) {
            if (hits > before) after++;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return calls.isEmpty() ? null : calls.get(0);
    }

    private static void assertWaypoint(String id, String name, String key, LatLng position, Object waypoint) {
        // Compares all four fields in one array assertion, so a failure shows every field at once.
        Waypoint w = (Waypoint) waypoint;
        assertArrayEquals(new Object[] {id, name, key, position}, new Object[] {w.getId(), w.getName(), w.getKey(), w.getPosition()});
    }

    @Test
    public void aerodromeSearchParsesDepartureAndDestinationOnly() throws Exception {
        SearchApi api = new SearchApi(this, context);
        // The null entry in the answer's list is expected to be skipped, leaving one waypoint. Its
        // key is the ICAO code LEMD, not the IATA code.
        String found = "{\"data\":{\"txt\":\"mad\",\"data\":[null,{\"id\":\"7\",\"name\":\"Barajas\",\"icao\":\"LEMD\","
                + "\"iata\":\"MAD\",\"type\":\"A\",\"coordinates\":{\"lat\":40.5,\"lon\":-3.6}}]}}";
        Object[] result = call(found, () -> api.searchAerodrome("mad", SearchType.DESTINATION));
        // For aerodromes the typed text goes into the path unchanged, lower case included.
        assertEquals("/app/search/aerodrome/v1/mad", uri);
        assertArrayEquals(new Object[] {SearchType.DESTINATION, 1, "mad", false}, new Object[] {result[0], ((ArrayList<?>) result[1]).size(), result[2], result[3]});
        assertWaypoint("7", "Barajas", "LEMD", new LatLng(40.5, -3.6), ((ArrayList<?>) result[1]).get(0));

        // The same answer to a BEACON search still calls the listener, but with no list and no
        // text. An answer with no data does the same for DEPARTURE, and neither is flagged as an
        // error.
        assertArrayEquals(new Object[] {SearchType.BEACON, null, null, false},
                call(found, () -> api.searchAerodrome("mad", SearchType.BEACON)));
        assertArrayEquals(new Object[] {SearchType.DEPARTURE, null, null, false},
                call("{}", () -> api.searchAerodrome("lemd", SearchType.DEPARTURE)));
    }

    @Test
    public void beaconSearchParsesBeaconsAndIgnoresAnAnswerWithoutData() throws Exception {
        SearchApi api = new SearchApi(this, context);
        // The waypoint's key comes from show, and the listener's text is the upper-case txt of the
        // answer.
        Object[] result = call("{\"data\":{\"txt\":\"VOR\",\"data\":[{\"id\":\"b1\",\"name\":\"Alfa\",\"show\":\"ALF\","
                + "\"coordinates\":{\"lat\":1.5,\"lon\":2.5}}]}}", () -> api.searchBeacon("vor", new LatLng(40, -3)));
        // Unlike the aerodrome search, the beacon path carries the text in upper case, followed by
        // the position as lon then lat, printed as doubles.
        assertEquals("/app/search/beacon/v1/VOR?lon=-3.0&lat=40.0", uri);
        assertArrayEquals(new Object[] {SearchType.BEACON, "VOR", false}, new Object[] {result[0], result[2], result[3]});
        assertWaypoint("b1", "Alfa", "ALF", new LatLng(1.5, 2.5), ((ArrayList<?>) result[1]).get(0));

        // An answer with no data makes no listener call at all, so call waits out its grace period
        // and returns null.
        assertNull(call("{}", () -> api.searchBeacon("nd", new LatLng(40, -3))));
    }

    @Test
    public void routeSearchMarksThePreviousPointAndReportsMissingDataAsError() throws Exception {
        SearchApi api = new SearchApi(this, context);
        // Beacon A has neither name nor show. PREV's id matches the previous point passed to
        // searchRoute.
        String beacons = "[{\"id\":\"A\",\"coordinates\":{\"lat\":1,\"lon\":2}},"
                + "{\"id\":\"PREV\",\"name\":\"Prev\",\"show\":\"PRV\",\"coordinates\":{\"lat\":3,\"lon\":4}}]";
        Object[] result = call("{\"data\":{\"txt\":\"UN\",\"data\":[{\"id\":\"r1\",\"show\":\"UN725\",\"beacons\":" + beacons + "},{\"id\":\"r2\"}]}}",
                () -> api.searchRoute("un", "PREV", new LatLng(40, -3)));
        // Route searches use the web prefix and put the previous point's id before the upper-case
        // text.
        assertEquals("/web/search/route/v1/PREV/UN?lon=-3.0&lat=40.0", uri);
        assertArrayEquals(new Object[] {SearchType.ROUTE, "UN", false}, new Object[] {result[0], result[2], result[3]});
        ArrayList<?> routes = (ArrayList<?>) result[1];
        Route first = (Route) routes.get(0);
        Route second = (Route) routes.get(1);
        // A route without show is named NO_NAME, and a route without beacons gets an empty
        // waypoint list.
        assertArrayEquals(new Object[] {"r1", "UN725", "NO_NAME", 0}, new Object[] {first.getId(), first.getName(), second.getName(), second.getWaypoints().size()});
        Waypoint a = first.getWaypoints().get(0), prev = first.getWaypoints().get(1);
        assertWaypoint("A", "NO_NAME", "NO_NAME", new LatLng(1, 2), a);
        assertWaypoint("PREV", "Prev", "PRV", new LatLng(3, 4), prev);
        // Waypoints are indexed by their place in the beacons array. Only the waypoint whose id
        // equals the previous point is selected.
        assertArrayEquals(new Object[] {0, false, 1, true}, new Object[] {a.getIndex(), a.isSelected(), prev.getIndex(), prev.isSelected()});

        // For route searches, an answer with no data is reported as an error, unlike the aerodrome
        // and beacon searches.
        assertArrayEquals(new Object[] {SearchType.ROUTE, null, null, true},
                call("{}", () -> api.searchRoute("um", "PREV", new LatLng(40, -3))));
    }

    @Test
    public void routeApiPostsNamesNumberedPointsAndUnitKeys() throws Exception {
        RouteApi api = new RouteApi(this, context);
        // The first waypoint has a note but no speed or level. The second has no note but has
        // speed and altitude with units.
        FlightRoute route = new FlightRoute();
        route.setName("Trip");
        FlightRoute.Waypoint named = new FlightRoute.Waypoint();
        named.setNote("LEMD");
        named.setPosition(new LatLng(40.5, -3.5));
        FlightRoute.Waypoint unnamed = new FlightRoute.Waypoint();
        unnamed.setPosition(new LatLng(41, 2));
        unnamed.setSpeed("120");
        unnamed.setSpeedUnit("kt");
        unnamed.setAltitude("5000");
        unnamed.setAltitudeUnit("ft");
        route.getWaypoints().add(named);
        route.getWaypoints().add(unnamed);

        assertArrayEquals(new Object[] {SearchType.RUTA, "http://x/r.pdf", false},
                call("{\"data\":\"http://x/r.pdf\"}", () -> api.requestRoute(route)));
        // The posted JSON is expected to carry the route's name under the key date.
        JSONObject sent = new JSONObject(body);
        assertEquals("Trip", sent.getString("date"));
        JSONArray points = sent.getJSONArray("route");
        // The note becomes the point's name. With no speed or altitude set, the defaults ias 300
        // and fl 300 are sent, with the unit as the key and the value as a string.
        assertEquals("{\"name\":\"LEMD\",\"coord\":{\"lat\":40.5,\"lon\":-3.5},\"speed\":{\"ias\":\"300\"},\"level\":{\"fl\":\"300\"}}",
                points.getJSONObject(0).toString());
        // With no note, the name is # followed by the 1-based place in the list, here 2. The given
        // units become the keys of speed and level.
        assertEquals("{\"name\":\"#2\",\"coord\":{\"lat\":41,\"lon\":2},\"speed\":{\"kt\":\"120\"},\"level\":{\"ft\":\"5000\"}}",
                points.getJSONObject(1).toString());

        // A 500 status is reported to the listener as an error with no URL.
        status = 500;
        assertArrayEquals(new Object[] {SearchType.RUTA, null, true}, call("{}", () -> api.requestRoute(route)));
    }
}
