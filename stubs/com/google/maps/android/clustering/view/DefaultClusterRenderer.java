/*
 * Stand-in for android-maps-utils' DefaultClusterRenderer (see ClusterManager): puts each cluster
 * on the map as one marker when shouldRenderAsCluster says so, else one marker per item, and
 * removes the markers it put there before.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private final List<Marker> markers = new ArrayList<Marker>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    /** By default a group of five or more items is drawn as one marker. */
    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > 4;
    }

    public void onClustersChanged(Collection<Cluster<T>> clusters) {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                markers.add(map.addMarker(new MarkerOptions().position(cluster.getPosition())));
            } else {
                for (T item : cluster.getItems()) {
                    markers.add(map.addMarker(new MarkerOptions().position(item.getPosition())));
                }
            }
        }
    }
}
