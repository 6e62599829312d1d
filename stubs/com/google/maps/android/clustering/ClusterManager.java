/*
 * Stand-in for android-maps-utils' ClusterManager, which needs the Maps SDK and so Google Play
 * services (see README). It keeps the items; cluster() groups those lying within 100 pixels of a
 * group's first item at the map's zoom (a 256-pixel world at zoom 0, Mercator projection) and hands
 * the groups to the renderer, which puts them on the map as markers. setRenderer and a camera
 * change to another zoom cluster again. Marker taps are left to the map's default (the info window).
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClusterManager<T extends ClusterItem>
        implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {
    private static final double CLUSTER_DISTANCE = 100;

    private final GoogleMap map;
    private final List<T> items = new ArrayList<T>();
    private DefaultClusterRenderer<T> renderer;
    private float clusteredZoom = -1;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        renderer = new DefaultClusterRenderer<T>(context, map, this);
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.onClustersChanged(Collections.<Cluster<T>>emptyList());
        this.renderer = renderer;
        cluster();
    }

    public void cluster() {
        clusteredZoom = map.getCameraPosition().zoom;
        double worldSize = 256 * Math.pow(2, clusteredZoom);
        List<Cluster<T>> clusters = new ArrayList<Cluster<T>>();
        for (T item : items) {
            double[] point = project(item.getPosition());
            Cluster<T> near = null;
            for (Cluster<T> cluster : clusters) {
                double[] first = project(cluster.getPosition());
                if (Math.abs(first[0] - point[0]) * worldSize <= CLUSTER_DISTANCE
                        && Math.abs(first[1] - point[1]) * worldSize <= CLUSTER_DISTANCE) {
                    near = cluster;
                    break;
                }
            }
            if (near == null) {
                near = new Cluster<T>(item.getPosition());
                clusters.add(near);
            }
            near.items.add(item);
        }
        renderer.onClustersChanged(clusters);
    }

    /** A place on a world one unit wide and high (Mercator). */
    private static double[] project(LatLng position) {
        double sin = Math.sin(Math.toRadians(position.latitude));
        return new double[] {position.longitude / 360 + 0.5,
                0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)};
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        if (position.zoom != clusteredZoom) {
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }
}
