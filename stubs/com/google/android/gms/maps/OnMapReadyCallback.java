/*
 * Stand-in for the Maps SDK's OnMapReadyCallback (Google Play services can't run here; see GoogleMap).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
