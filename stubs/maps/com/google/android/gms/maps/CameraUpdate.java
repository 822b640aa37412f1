// A plain stand-in for the Google Maps renderer, which can't run here: it keeps state and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Holds what a camera move does: a new target, or bounds to fit with padding. */
public final class CameraUpdate {
    private final LatLng target;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, LatLngBounds bounds, int padding) {
        this.target = target;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this update in a view of width by height pixels. Bounds get their centre and
     * the largest Web Mercator zoom that fits them inside the padding; a view with no room keeps
     * the zoom.
     */
    CameraPosition apply(CameraPosition camera, int width, int height) {
        if (bounds == null) return new CameraPosition(target, camera.zoom);
        float zoom = camera.zoom;
        double w = width - 2 * padding, h = height - 2 * padding;
        // A view with no width or height keeps the zoom here, where the real map throws
        // IllegalStateException for bounds moves before layout.
        if (w > 0 && h > 0) {
            double spanX = (Projection.x(bounds.northeast.longitude) - Projection.x(bounds.southwest.longitude) + 1) % 1;
            double spanY = Projection.y(bounds.southwest.latitude) - Projection.y(bounds.northeast.latitude);
            zoom = (float) (Math.log(Math.min(w / spanX, h / spanY) / 256) / Math.log(2));
        }
        return new CameraPosition(bounds.getCenter(), zoom);
    }
}
