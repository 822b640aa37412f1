package app.route2;

import android.app.Activity;
import com.cyrotix.MapMarkerItem;

/**
 * Every marker gets the same icon, supplied once at construction.
 */
public class MarkerRenderer extends c.a.b.a.h.e.b_2<MapMarkerItem> {
    private com.google.android.gms.maps.model.a_2 icon;

    public MarkerRenderer(Activity activity, com.google.android.gms.maps.c_2 map, c.a.b.a.h.c_2 clusterManager,
            com.google.android.gms.maps.model.a_2 icon) {
        super(activity, map, clusterManager);
        this.icon = icon;
    }

    /**
     * Delegates straight to C with the given item and returns its result unchanged.
     */
    public com.google.android.gms.maps.model.f_2 createMarker(MapMarkerItem item) {
        return super.C(item);
    }

    @Override
    protected void F(MapMarkerItem item, com.google.android.gms.maps.model.g_2 markerOptions) {
        markerOptions.B(icon);
        markerOptions.d(0.5f, 0.5f);
    }
}
