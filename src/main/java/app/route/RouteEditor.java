/*
 * Keeps the state of a route plan being edited: the routes added with addRoute, a mixed items list
 * of Waypoint and Route objects, departure and destination waypoints with their markers, the
 * current selection and a list of Marker overlays. getOrderedWaypoints flattens the selected
 * stretch of every route into one list. getDetourPoints walks items instead, pairing each route
 * with the waypoints on either side of it. remove and clear act on routes, the selection and
 * overlays; nothing here adds to items, which is filled through the list getItems returns.
 */
package app.route;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

public class RouteEditor {
	private ArrayList<Route> routes = new ArrayList<>();
	private ArrayList<Object> items = new ArrayList<>();
	private String speed = "";
	private String level = "";
	private Waypoint destination;
	private Waypoint departure;
	private Waypoint selectedWaypoint;
	private Marker departureOverlay;
	private Marker destinationOverlay;
	private ArrayList<Marker> overlays = new ArrayList<>();
	
	/**
	 * Every waypoint of the route gets the given level and speed.
	 */
	public void addRoute(Route route, String level, String speed) {
		for (Waypoint waypoint : route.getWaypoints()) {
			waypoint.setLevel(level);
			waypoint.setSpeed(speed);
		}
		routes.add(route);
	}

	/**
	 * items, level, speed, departure and destination are kept. Each overlay gets remove()
	 * before the list is emptied.
	 */
	public void clear() {
		routes.clear();
		for (Marker overlay : overlays) {
			overlay.remove();
		}
		overlays.clear();
		selectedWaypoint = null;
	}

	/**
	 * A non-Waypoint argument must be a Route, since it is cast without a check. Waypoints match
	 * by getId, so one call acts on every route that holds that id.
	 */
	public void remove(Object object) {
		if (!(object instanceof Waypoint)) {
			for (Route route : routes) {
				// Only the first route with the id is removed, and only while it has at most one
				// selected waypoint; the break is needed because continuing the for-each after
				// routes.remove would throw ConcurrentModificationException.
				if (route.getId().equals(((Route)object).getId()) && (route.getSelectedWaypoints().size() <= 1)) {
					routes.remove(route);
					break;
				}
			}
		} else {
			for (Route route : routes) {
				ArrayList<Waypoint> selectedWaypoints = route.getSelectedWaypoints();
				for (int i = 0; i < selectedWaypoints.size(); ++i) {
					Waypoint waypoint = selectedWaypoints.get(i);
					if (waypoint.getId().equals(((Waypoint)object).getId())) {
						// In a route with id "DCT" the waypoint is deleted from the route's own
						// list; in any other route it is only deselected.
						if (route.getId().equals("DCT")) {
							selectedWaypoints.remove(waypoint);
							route.getWaypoints().remove(waypoint);
						} else {
							route.setWaypointSelected(waypoint, false);
						}
					}
				}
			}
			if (selectedWaypoint != null && ((Waypoint)object).getId().equals(selectedWaypoint.getId())) {
				selectedWaypoint = null;
			}
		}
	}
	
	public ArrayList<Object> getItems() {
		return items;
	}

	/**
	 * Endpoints appear twice: selected indexes 2 to 4 give first, 2, 3, 4, last. Stored indexes
	 * serve as list positions (counted from the end on a descending route, whose list is reversed),
	 * and each waypoint in the range gets the route id as its tag.
	 */
	public ArrayList<Object> getOrderedWaypoints() {
		ArrayList<Object> orderedWaypoints = new ArrayList<Object>();
		for (Route route : routes) {
			Waypoint firstSelected = route.getFirstSelected();
			Waypoint lastSelected = route.getLastSelected();
			if ((firstSelected != null) && (lastSelected != null)) {
				orderedWaypoints.add(firstSelected);
				// Any direction other than ASCENDANT, null included, takes the else branch.
				if (route.getDirection() == Direction.ASCENDANT) {
					for (int i = firstSelected.getIndex(); i <= lastSelected.getIndex(); i++) {
						Waypoint waypoint = route.getWaypoints().get(i);
						waypoint.setTag(route.getId());
						orderedWaypoints.add(waypoint);
					}
				} else {
					for (int i = lastSelected.getIndex(); i <= firstSelected.getIndex(); i++) {
						// Example: with six waypoints and selected indexes 4 and 1, i runs 1 to 4
						// and reads positions 4, 3, 2, 1, which after the reversal hold stored
						// indexes 1, 2, 3, 4 when indexes match original positions.
						Waypoint waypoint = route.getWaypoints().get(route.getWaypoints().size() - 1 - i);
						waypoint.setTag(route.getId());
						orderedWaypoints.add(waypoint);
					}
				}
				orderedWaypoints.add(lastSelected);
			}
		}
		return orderedWaypoints;
	}

	/**
	 * Each Route item after position 0 must sit between Waypoint items, which are cast unchecked.
	 * A route other than "DCT" contributes its own waypoints, matched by getKey, from the previous
	 * item up to but not including the next one.
	 */
	public ArrayList<Object> getDetourPoints() {
		ArrayList<Object> detourPoints = new ArrayList<Object>();
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			if (item instanceof Waypoint) {
				// Only the final Waypoint item is added here; earlier ones are reached through the
				// route that follows them.
				if (i == items.size() - 1) {
					detourPoints.add((Waypoint)item);
				}
			}
			if (item instanceof Route) {
				Route route = (Route)item;
				if (i > 0) {
					if (!route.getId().equals("DCT")) {
						ArrayList<Waypoint> waypoints = route.getWaypoints();
						int startWaypointIndex = 0;
						int endWaypointIndex = waypoints.size();
						Waypoint firstWaypoint = (Waypoint)items.get(i - 1);
						Waypoint lastWaypoint = null;
						if (i + 1 < items.size()) {
							lastWaypoint = (Waypoint)items.get(i + 1);
						}
						for (int j = 0; j < waypoints.size(); j++) {
							Waypoint waypoint = waypoints.get(j);
							// The loop does not stop at a match, so if a key appears twice the
							// later position is used.
							if ((lastWaypoint != null) && (waypoint.getKey().equals(lastWaypoint.getKey()))) {
								endWaypointIndex = j;
							}
							if (waypoint.getKey().equals(firstWaypoint.getKey())) {
								startWaypointIndex = j;
							}
						}
						// Example: start 5 and end 2 add positions 5, 4, 3, while start 2 and end
						// 5 add 2, 3, 4. With no next item the end is the list size, so the walk
						// runs to the end of the list; contains skips waypoints already collected.
						if (startWaypointIndex > endWaypointIndex) {
							for (int j = startWaypointIndex; j > endWaypointIndex; j--) {
								Waypoint waypoint = waypoints.get(j);
								if (!detourPoints.contains(waypoint)) {
									detourPoints.add(waypoint);
								}
							}
						} else {
							for (int j = startWaypointIndex; j < endWaypointIndex; j++) {
								Waypoint waypoint = waypoints.get(j);
								if (!detourPoints.contains(waypoint)) {
									detourPoints.add(waypoint);
								}
							}
						}
					} else {
						Waypoint firstWaypoint = (Waypoint)items.get(i - 1);
						Waypoint lastWaypoint = null;
						if (i + 1 < items.size()) {
							lastWaypoint = (Waypoint)items.get(i + 1);
						}
						// The previous waypoint is added unless it repeats the last one collected.
						if (detourPoints.isEmpty() || !((Waypoint)detourPoints.get(detourPoints.size() - 1)).getId().equals(firstWaypoint.getId())) {
							detourPoints.add(firstWaypoint);
						}
						// A final waypoint is left to the loop, which adds it once.
						if (lastWaypoint != null && i + 2 < items.size()) {
							detourPoints.add(lastWaypoint);
						}
					}
				}
			}
		}
		return detourPoints;
	}

	public String getLevel() {
		return level;
	}

	public String getSpeed() {
		return speed;
	}

	public Waypoint getDeparture() {
		return departure;
	}

	public Marker getDepartureOverlay() {
		return departureOverlay;
	}

	public Waypoint getDestination() {
		return destination;
	}

	public Marker getDestinationOverlay() {
		return destinationOverlay;
	}

	/**
	 * Null while the plan has no items.
	 */
	public Object getLastItem() {
		return items.isEmpty() ? null : items.get(items.size() - 1);
	}

	public Route getLastRoute() {
		if (!routes.isEmpty()) {
			return routes.get(routes.size() - 1);
		}
		return null;
	}

	/**
	 * Returns the first overlay whose getTag() equals id, or null.
	 */
	public Marker findOverlay(String id) {
		// Every overlay needs a non-null tag, since getTag() is dereferenced before equals.
		Marker overlay = null;
		for (int i = 0; (i < overlays.size()) && (overlay == null); i++) {
			if (overlays.get(i).getTag().equals(id)) {
				overlay = overlays.get(i);
			}
		}
		return overlay;
	}

	public Waypoint getSelectedWaypoint() {
		return selectedWaypoint;
	}

	public ArrayList<Marker> getOverlays() {
		return overlays;
	}

	public ArrayList<Route> getRoutes() {
		return routes;
	}

	public void removeOverlay(Marker overlay) {
		overlays.remove(overlay);
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}

	public void setDeparture(Waypoint departure) {
		this.departure = departure;
	}

	public void setDepartureOverlay(Marker departureOverlay) {
		this.departureOverlay = departureOverlay;
	}

	public void setDestination(Waypoint destination) {
		this.destination = destination;
	}

	public void setDestinationOverlay(Marker destinationOverlay) {
		this.destinationOverlay = destinationOverlay;
	}

	public void setSelectedWaypoint(Waypoint waypoint) {
		selectedWaypoint = waypoint;
	}

	public void setCaption(String caption) {}

	public void setHint(String hint) {}
}
