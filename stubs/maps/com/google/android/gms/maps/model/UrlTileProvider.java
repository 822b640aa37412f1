// A plain stand-in for the Google Maps renderer, which can't run here: it keeps state and draws nothing.
package com.google.android.gms.maps.model;

import java.net.URL;

/** Keeps its tile size; subclasses give each tile's URL. Tiles are never fetched. */
public abstract class UrlTileProvider implements TileProvider {
    private final int width;
    private final int height;

    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);

    /** Always null: no tile is fetched or drawn. */
    @Override
    public final Tile getTile(int x, int y, int zoom) {
        return null;
    }
}
