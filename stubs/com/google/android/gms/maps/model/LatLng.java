/*
 * Stand-in for the Google Maps SDK's LatLng (Play services cannot run here, see README): a point
 * given in degrees, with the members the app calls. Its text form is the one the sale forms send
 * as the location, e.g. "lat/lng: (19.4,-99.1)".
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
