// A plain stand-in for the Google Maps renderer, which can't run here: it keeps state and draws nothing.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Holds the bitmap an icon is made of. */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
