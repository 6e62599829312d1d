/*
 * Stand-in for the Maps SDK's Marker (Google Play services can't run here; see GoogleMap): a marker
 * on the stand-in map, made by GoogleMap.addMarker. getIcon is the stand-in's own, so a test can see
 * the marker's colour (null: the default marker).
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private final MarkerOptions options;

    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }
}
