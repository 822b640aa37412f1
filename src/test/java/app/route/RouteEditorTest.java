/*
 * Exercises Route and RouteEditor on plain objects with no Android runtime, using a six-point
 * airway indexed by position, DCT routes and standalone points. The tests fix how the second
 * selected waypoint sets a route's direction and order, and how the editor turns its items into
 * ordered and detour waypoint lists. They also fix what removing a waypoint or a route changes in
 * the routes and the selection.
 */
package app.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RouteEditorTest {

    private static Waypoint point(String id, int index) {
        // The name equals the id, the key is K plus the id, and the longitude equals the index, so
        // every point has its own position.
        Waypoint waypoint = new Waypoint(id, id, "K" + id, "", "", new LatLng(40, index));
        waypoint.setIndex(index);
        return waypoint;
    }

    /** Airway UN10 with B0..B5, indexed by position as the route search does. */
    private static Route airway() {
        ArrayList<Waypoint> waypoints = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            waypoints.add(point("B" + i, i));
        }
        return new Route("UN10", "UN10", "UN10", waypoints);
    }

    /** The airway with waypoint from selected first, then to, as the user picks them. */
    private static Route airway(int from, int to) {
        // The order of the two calls matters: the first selection alone sets no direction, and the
        // second decides it.
        Route route = airway();
        route.setWaypointSelected(route.getWaypoints().get(from), true);
        route.setWaypointSelected(route.getWaypoints().get(to), true);
        return route;
    }

    private static List<String> ids(List<?> items) {
        List<String> ids = new ArrayList<>();
        for (Object item : items) {
            ids.add(((Item) item).getId());
        }
        return ids;
    }

    @Test
    public void directionIsFixedByTheSecondSelection() {
        Route route = airway();
        route.setWaypointSelected(route.getWaypoints().get(1), true);
        assertNull(route.getDirection());
        route.setWaypointSelected(route.getWaypoints().get(4), true);
        assertEquals(Direction.ASCENDANT, route.getDirection());
        assertEquals("B0", route.getWaypoints().get(0).getId());

        // Selecting 4 and then 2 reverses the list to run from B5 down to B0, but each waypoint
        // keeps its index, so B2, now at position 3, still has index 2.
        route = airway(4, 2);
        assertEquals(Direction.DESCENDANT, route.getDirection());
        assertEquals(Arrays.asList("B5", "B4", "B3", "B2", "B1", "B0"), ids(route.getWaypoints()));
        assertEquals(2, route.getWaypoints().get(3).getIndex());
        // Later selections keep the direction and the order.
        route.setWaypointSelected(route.getWaypoints().get(0), true);
        assertEquals(Direction.DESCENDANT, route.getDirection());
        assertEquals("B5", route.getWaypoints().get(0).getId());

        // Both DCT points have index 0, and with equal indexes the direction comes out DESCENDANT.
        route = new Route("DCT", "DCT", "DCT", new ArrayList<>(Arrays.asList(point("P1", 0), point("P2", 0))));
        route.setWaypointSelected(route.getWaypoints().get(0), true);
        route.setWaypointSelected(route.getWaypoints().get(1), true);
        assertEquals(Direction.DESCENDANT, route.getDirection());
    }

    @Test
    public void orderedWaypointsAscendingAndDescending() {
        RouteEditor editor = new RouteEditor();
        // The first route has B1 and B4 selected. The second has no selection and adds nothing to
        // the ordered list.
        editor.addRoute(airway(1, 4), "F350", "N0450");
        editor.addRoute(airway(), "F350", "N0450");
        ArrayList<Object> ordered = editor.getOrderedWaypoints();
        assertEquals(Arrays.asList("B1", "B1", "B2", "B3", "B4", "B4"), ids(ordered));
        // Waypoints taken from a route carry that route's id as their tag.
        assertEquals("UN10", ((Waypoint) ordered.get(2)).getTag());

        editor = new RouteEditor();
        editor.addRoute(airway(4, 2), "F350", "N0450");
        assertEquals(Arrays.asList("B4", "B2", "B3", "B4", "B2"), ids(editor.getOrderedWaypoints()));
    }

    @Test
    public void detourPointsThroughANamedAirway() {
        Route route = airway();
        RouteEditor editor = new RouteEditor();
        // The standalone B1 is matched to the airway's own B1. The detour list holds the airway's
        // own instances from index 1 up to the B4 that follows the route.
        editor.getItems().addAll(Arrays.asList(point("B1", 1), route, route.getWaypoints().get(4)));
        assertEquals(Arrays.asList("B1", "B2", "B3", "B4"), ids(editor.getDetourPoints()));
        assertSame(route.getWaypoints().get(1), editor.getDetourPoints().get(0));

        editor = new RouteEditor();
        // Starting at B5 and ending at B2 walks the airway downward.
        editor.getItems().addAll(Arrays.asList(point("B5", 5), route, route.getWaypoints().get(2)));
        assertEquals(Arrays.asList("B5", "B4", "B3", "B2"), ids(editor.getDetourPoints()));
    }

    @Test
    public void detourPointsThroughDct() {
        Route route = airway();
        Route dct = new Route("DCT", "DCT", "DCT", new ArrayList<>());
        Waypoint p1 = point("P1", 0);
        Waypoint p2 = point("P2", 0);
        RouteEditor editor = new RouteEditor();
        // Around DCT legs the detour uses only the points placed between the legs, and the
        // trailing DCT with nothing after it adds no point.
        editor.getItems().addAll(Arrays.asList(p1, dct, p2, dct));
        assertEquals(Arrays.asList("P1", "P2"), ids(editor.getDetourPoints()));

        editor = new RouteEditor();
        // Where an airway leg ends at B3 and a DCT leg follows, B3 appears only once.
        editor.getItems().addAll(Arrays.asList(point("B1", 1), route, route.getWaypoints().get(3), dct, p2, dct));
        assertEquals(Arrays.asList("B1", "B2", "B3", "P2"), ids(editor.getDetourPoints()));
    }

    @Test
    public void removeOfWaypointsAndRoutes() {
        Waypoint p1 = point("P1", 0);
        Waypoint beacon = point("BCN", 0);
        Waypoint p2 = point("P2", 0);
        p1.setSelected(true);
        p2.setSelected(true);
        Route dct = new Route("DCT", "DCT", "DCT", new ArrayList<>(Arrays.asList(p1, beacon, p2)));
        Route route = airway(1, 4);
        RouteEditor editor = new RouteEditor();
        editor.addRoute(dct, "F350", "N0450");
        editor.addRoute(route, "F350", "N0450");
        // p1 is the editor's selected waypoint, so removing it must clear the selection, while
        // removing p2 must not.
        editor.setSelectedWaypoint(p1);

        editor.remove(p2);
        assertEquals(Arrays.asList("P1", "BCN"), ids(dct.getWaypoints()));
        assertSame(p1, editor.getSelectedWaypoint());
        editor.remove(p1);
        assertEquals(Arrays.asList("BCN"), ids(dct.getWaypoints()));
        assertNull(editor.getSelectedWaypoint());

        // With no waypoint selected.
        editor.remove(route.getWaypoints().get(4));
        // Removing a selected airway waypoint leaves all six of the airway's points in place and
        // only deselects it.
        assertEquals(6, route.getWaypoints().size());
        assertEquals(Arrays.asList("B1"), ids(route.getSelectedWaypoints()));

        // UM30 is built from the waypoint list of a new airway that has B0 and B5 selected.
        Route twice = new Route("UM30", "UM30", "UM30", airway(0, 5).getWaypoints());
        editor.addRoute(twice, "F350", "N0450");
        editor.remove(twice);
        // Removing UM30 leaves it among the editor's routes, while removing the UN10 route drops
        // it, keeping dct and UM30 in order.
        assertTrue(editor.getRoutes().contains(twice));
        editor.remove(route);
        assertEquals(Arrays.asList(dct, twice), editor.getRoutes());
    }
}
