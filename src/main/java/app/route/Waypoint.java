package app.route;

import com.google.android.gms.maps.model.LatLng;

/**
 * Index, label, description and tag start as 0 or empty. RouteEditor.addRoute overwrites label and
 * description on every waypoint of a route.
 */
public class Waypoint extends Item {
   private LatLng position;
   private String key;
   private int index = 0;
   private String label = "";
   private String description = "";
   private String tag = "";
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

   /**
    * Route compares these values to choose a direction, and RouteEditor uses them as list
    * positions.
    */
   public int getIndex() {
      return index;
   }

   public String getLabel() {
      return label;
   }

   public String getTag() {
      return tag;
   }

   public String getDescription() {
      return description;
   }

   public boolean isSelected() {
      return selected;
   }

   public void setIndex(int index) {
      this.index = index;
   }

   public void setLabel(String label) {
      this.label = label;
   }

   public void setTag(String tag) {
      this.tag = tag;
   }

   public void setSelected(boolean selected) {
      this.selected = selected;
   }

   public void setDescription(String description) {
      this.description = description;
   }
}
