/*
 * Order in which a Route's selected waypoints run, set by Route.setWaypointSelected.
 */
package app.route;

public enum Direction {
	ASCENDANT, 
	DESCENDANT;
}
