// A plain stand-in for the Google Maps renderer, which can't run here: it keeps state and draws nothing.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Converts between LatLng and screen pixels by Web Mercator: the world is 256 * 2^zoom pixels
 * wide and the camera target sits at the centre of the view. A snapshot of the camera when made.
 */
public final class Projection {
    private final int width;
    private final int height;
    private final CameraPosition camera;

    Projection(int width, int height, CameraPosition camera) {
        this.width = width;
        this.height = height;
        this.camera = camera;
    }

    /**
     * Bearing and tilt are ignored and the target always lands at the exact view centre, unlike
     * the real projection, which applies rotation, tilt and map padding.
     */
    public Point toScreenLocation(LatLng location) {
        double size = worldSize(camera.zoom);
        return new Point((int) Math.round(width / 2.0 + (x(location.longitude) - x(camera.target.longitude)) * size),
                (int) Math.round(height / 2.0 + (y(location.latitude) - y(camera.target.latitude)) * size));
    }

    public LatLng fromScreenLocation(Point point) {
        double size = worldSize(camera.zoom);
        double x = x(camera.target.longitude) + (point.x - width / 2.0) / size;
        double y = y(camera.target.latitude) + (point.y - height / 2.0) / size;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    /** Bounds from the bottom-left to the top-right corner of the view. */
    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, 0))));
    }

    private static double worldSize(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    /** Web Mercator x of a longitude, 0 to 1 from west to east. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Web Mercator y of a latitude, 0 to 1 from north to south. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
