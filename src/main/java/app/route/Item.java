/*
 * Both fields are private and set only by the constructor, with no setters, so an item's id, name
 * and code never change once it is built.
 */
package app.route;

/**
 * Base of Route and Waypoint: an id and a name. The code is the id.
 */
public class Item {
	private String id;
	private String name;

	public Item(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return id;
	}
}
