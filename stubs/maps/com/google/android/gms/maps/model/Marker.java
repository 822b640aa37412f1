// A plain stand-in for the Google Maps renderer, which can't run here: it keeps state and draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

/** Keeps its state and its place in the map's list of markers, until remove() takes it out. */
public final class Marker {
    private final List<Marker> map;
    private LatLng position;
    private Object tag;
    private BitmapDescriptor icon;
    private float rotation;
    private boolean visible = true;
    private final float zIndex;
    private final float anchorU;
    private final float anchorV;
    private final boolean draggable;
    private final String title;
    private final String snippet;

    /** Adds itself to map, the list of markers on a map. */
    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        icon = options.icon;
        zIndex = options.zIndex;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        draggable = options.draggable;
        title = options.title;
        snippet = options.snippet;
        map.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        map.remove(this);
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getRotation() {
        return rotation;
    }

    public boolean isDraggable() {
        return draggable;
    }
}
