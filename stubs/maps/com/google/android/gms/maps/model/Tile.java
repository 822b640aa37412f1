// A plain stand-in for the Google Maps renderer, which can't run here: it keeps state and draws nothing.
package com.google.android.gms.maps.model;

/** The tile image a TileProvider returns; nothing here makes one. */
public final class Tile {
    private Tile() {
    }
}
