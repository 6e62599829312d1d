/*
 * Stand-in for the Maps SDK's CameraPosition (Google Play services can't run here; see GoogleMap):
 * where the camera looks and how far it is zoomed in.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
