/*
 * Wraps a title and a fixed map position so that the marker clustering library can place the
 * marker, with an empty snippet.
 */
package com.cyrotix;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MapMarkerItem implements ClusterItem {
    private final LatLng position;
    private String title;
    public MapMarkerItem(String title, LatLng position) {
        this.title = title;
        this.position = position;
    }
    @Override
    public String getTitle() {
        return title;
    }
    @Override
    public LatLng getPosition() {
        return position;
    }
    @Override
    public String getSnippet() {
        // Always empty, so a marker from this class never shows snippet text.
        return "";
    }
    public void setIndex(int index) {
        // No hacer nada
    }
}
