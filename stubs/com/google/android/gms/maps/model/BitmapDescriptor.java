/*
 * Stand-in for the Maps SDK's BitmapDescriptor (Google Play services can't run here; see GoogleMap):
 * a default marker of one hue. getHue is the stand-in's own, so a test can tell marker colours apart.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
