/*
 * Stand-in for the Maps SDK's CameraUpdate (Google Play services can't run here; see GoogleMap):
 * where GoogleMap.moveCamera puts the camera. A null target keeps the camera's current target.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
