package com.vellelio.scrapital.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A publication's place on the map offered for sale, grouped by the cluster manager.
 */
public class MapMarker implements ClusterItem {

    private double latitude;
    private double longitude;

    public MapMarker(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(latitude, longitude);
    }
}
