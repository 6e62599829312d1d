/*
 * Stand-in for the Maps SDK's SupportMapFragment, which needs Google Play services: MapFragment's
 * twin on the support library's Fragment, showing the same plain area and handing its GoogleMap
 * stand-in to getMapAsync's callback on the main thread.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return MapFragment.area(inflater);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        map.deliverTo(callback);
    }
}
