/*
 * Stand-in for the Maps SDK's MapFragment (a platform android.app.Fragment), which needs Google Play
 * services: it shows a plain coloured area and hands its GoogleMap stand-in to getMapAsync's
 * callback on the main thread.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return area(inflater);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        map.deliverTo(callback);
    }

    /** The plain coloured area both map fragments show. */
    static View area(LayoutInflater inflater) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xDD, 0xE8, 0xD4));
        return view;
    }
}
