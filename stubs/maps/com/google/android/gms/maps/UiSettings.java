// A plain stand-in for the Google Maps renderer, which can't run here: it keeps state and draws nothing.
package com.google.android.gms.maps;

/** Keeps the flags it is given. */
public final class UiSettings {
    private boolean compassEnabled = true;
    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
