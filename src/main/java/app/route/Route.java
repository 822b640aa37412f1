/*
 * Holds a named route's waypoint list and tracks which waypoints are selected. The second
 * selection fixes a direction, and a descending direction reverses the list in place.
 * getFirstSelected and getLastSelected scan the current list from either end, and RouteEditor
 * reads them together with getDirection to lay out the chosen stretch.
 */
package app.route;

import java.util.ArrayList;
import java.util.Collections;

public class Route extends Item {
	private ArrayList<Waypoint> waypoints;
	private String category;
	private Direction direction;

	public Route(String id, String name, String category, ArrayList<Waypoint> waypoints) {
		super(id, name);
		this.category = category;
		this.waypoints = waypoints;
	}

	@Override
	public Route clone() {
		// ArrayList.clone is shallow: the copy has its own list order but shares the Waypoint
		// objects and their selected flags.
		return new Route(getId(), getName(), category, (ArrayList<Waypoint>)waypoints.clone());
	}
	
	public ArrayList<Waypoint> getWaypoints() {
		return waypoints;
	}
	
	public Waypoint getFirstSelected() {
		Waypoint waypoint = null;
		
		if ((waypoints != null) && !waypoints.isEmpty()) {
			for (int i = 0; (i < waypoints.size()) && (waypoint == null); i++) {
				Waypoint temp = waypoints.get(i);
				
				if (temp.isSelected()) {
					waypoint = temp;
				}
			}
		}
		return waypoint;
	}
	
	public Waypoint getLastSelected() {
		Waypoint waypoint = null;
		
		if ((waypoints != null) && !waypoints.isEmpty()) {
			for (int i = waypoints.size() - 1; (i >= 0) && (waypoint == null); i--) {
				Waypoint temp = waypoints.get(i);
				
				if (temp.isSelected()) {
					waypoint = temp;
				}
			}
		}
		return waypoint;
	}

	public Direction getDirection() {
		return direction;
	}
	
	public ArrayList<Waypoint> getSelectedWaypoints() {
		ArrayList<Waypoint> selectedWaypoints = new ArrayList<>();
		for (Waypoint waypoint : waypoints) {
			if (waypoint.isSelected()) {
				selectedWaypoints.add(waypoint);
			}
		}
		return selectedWaypoints;
	}

	public void setWaypointSelected(Waypoint waypoint, boolean value) {
		// The direction is set once, on the first selection made while another waypoint is already
		// selected, and deselecting never resets it. Example: with index 5 selected, selecting
		// index 2 gives DESCENDANT and reverses the list; equal indexes also give DESCENDANT.
		if (direction == null) {
			if (value) {
				Waypoint firstSelected = getFirstSelected();
				if (firstSelected != null) {
					if (firstSelected.getIndex() < waypoint.getIndex()) {
						direction = Direction.ASCENDANT;
					} else {
						direction = Direction.DESCENDANT;
						Collections.reverse(waypoints);
					}
				}
			}
		}
		waypoint.setSelected(value);
	}
}
