/*
 * Holds one waypoint: its map position, a key that RouteEditor.getDetourPoints matches on, and
 * route state (index, selection, level, speed, tag) that Route and RouteEditor read and write.
 */
package app.route;

import com.google.android.gms.maps.model.LatLng;

/**
 * Index, level, speed and tag start as 0 or empty. RouteEditor.addRoute overwrites level and speed
 * on every waypoint of a route.
 */
public class Waypoint extends Item {
   private LatLng position;
   private String key;
   /**
    * Route compares indexes to pick a direction, and RouteEditor uses them as list positions; only
    * setIndex changes the value.
    */
   private int index = 0;
   private String level = "";
   private String speed = "";
   private String tag = "";
   /**
    * Starts false; read by Route's selection scans and by getSelectedWaypoints.
    */
   private boolean selected;

   public Waypoint(String id, String name, String key, String description, String tag, LatLng position) {
      super(id, name);
      this.key = key;
      this.position = position;
   }

   public LatLng getPosition() {
      return position;
   }

   public String getKey() {
      return key;
   }

   public int getIndex() {
      return index;
   }

   public String getLevel() {
      return level;
   }

   public String getTag() {
      return tag;
   }

   public String getSpeed() {
      return speed;
   }

   public boolean isSelected() {
      return selected;
   }

   public void setIndex(int index) {
      this.index = index;
   }

   public void setLevel(String level) {
      this.level = level;
   }

   public void setTag(String tag) {
      this.tag = tag;
   }

   public void setSelected(boolean selected) {
      this.selected = selected;
   }

   public void setSpeed(String speed) {
      this.speed = speed;
   }
}
