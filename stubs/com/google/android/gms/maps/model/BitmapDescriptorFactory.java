/*
 * Stand-in for the Maps SDK's BitmapDescriptorFactory (Google Play services can't run here; see GoogleMap).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /** hue in degrees: 0 red, 120 green, 240 blue. */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
