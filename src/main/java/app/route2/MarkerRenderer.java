/*
 * Cluster renderer that draws each single item marker with one shared icon, centred on the item's
 * position. The icon is fixed at construction and applied in onBeforeClusterItemRendered, which
 * the base renderer calls before it creates each item marker.
 */
package app.route2;

import android.app.Activity;
import com.cyrotix.MapMarkerItem;

public class MarkerRenderer extends com.google.maps.android.clustering.view.DefaultClusterRenderer<MapMarkerItem> {
    private com.google.android.gms.maps.model.BitmapDescriptor icon;

    public MarkerRenderer(Activity activity, com.google.android.gms.maps.GoogleMap map, com.google.maps.android.clustering.ClusterManager<MapMarkerItem> clusterManager,
            com.google.android.gms.maps.model.BitmapDescriptor icon) {
        super(activity, map, clusterManager);
        this.icon = icon;
    }

    /**
     * Delegates straight to getMarker with the given item and returns its result unchanged.
     */
    public com.google.android.gms.maps.model.Marker createMarker(MapMarkerItem item) {
        return super.getMarker(item);
    }

    @Override
    protected void onBeforeClusterItemRendered(MapMarkerItem item, com.google.android.gms.maps.model.MarkerOptions markerOptions) {
        markerOptions.icon(icon);
        // Anchor 0.5, 0.5 puts the bitmap's centre, rather than its bottom middle, on the item's
        // coordinates.
        markerOptions.anchor(0.5f, 0.5f);
    }
}
