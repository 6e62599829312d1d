/*
 * Stand-in for the Maps SDK's LatLng (Google Play services can't run here; see GoogleMap): a
 * latitude and longitude in degrees. Its text is the one the app sends as a place.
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
