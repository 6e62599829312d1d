/*
 * Stand-in for android-maps-utils' ClusterItem (its ClusterManager needs the Maps SDK, which needs
 * Google Play services; see README): something with a place on the map.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
