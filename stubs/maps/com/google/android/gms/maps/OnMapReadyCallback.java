// A plain stand-in for the Google Maps renderer, which can't run here: it keeps state and draws nothing.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
