// A plain stand-in for the Google Maps renderer, which can't run here: it keeps state and draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

/** Keeps its state and its place in the map's list of tile overlays, until remove() takes it out. */
public final class TileOverlay {
    private final List<TileOverlay> map;
    private final TileProvider tileProvider;
    private float zIndex;
    private float transparency;
    private boolean fadeIn = true;

    /** Adds itself to map, the list of tile overlays on a map. */
    public TileOverlay(List<TileOverlay> map, TileOverlayOptions options) {
        this.map = map;
        tileProvider = options.tileProvider;
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }

    public void setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public float getTransparency() {
        return transparency;
    }
}
