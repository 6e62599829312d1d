/*
 * Loads a map asynchronously, turns on the device-location layer once the map is ready, and only
 * then starts GpsPublicationsTask with this fragment as its ResultCallback. The task answers
 * through onPublicationListResult, which adds one titled marker for each publication whose
 * coordinates parse and centers the camera on the first of them. The other callback methods are
 * empty, so results of other kinds are ignored.
 */
package com.vellelio.scrapital;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.vellelio.scrapital.listeners.ResultCallback;
import com.vellelio.scrapital.model.PurchasableMap;
import com.vellelio.scrapital.model.Publication;
import com.vellelio.scrapital.servicios.GpsPublicationsTask;

import java.util.ArrayList;

/**
 * The pick-up route: the purchases ticked in the purchase history (AppState alerts) as markers on
 * a map that also shows the device's location.
 */
public class RutasFragment extends android.support.v4.app.Fragment implements OnMapReadyCallback, ResultCallback {

    Context context = null;
    /**
     * Null until onMapReady. The task starts only after this is set, so the result callback can
     * draw on it.
     */
    private GoogleMap map;
    GpsPublicationsTask routeLoader = null;

    public RutasFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View layout = inflater.inflate(R.layout.fragment_rutas, container, false);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapa);
        // onMapReady runs later, once the map is ready; nothing is drawn before then.
        mapFragment.getMapAsync(this);
        return layout;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        // The location permission must already be granted; without it the Maps library throws
        // SecurityException.
        this.map.setMyLocationEnabled(true);
        // the publications of the ticked purchases are asked for once the map can show them
        routeLoader = new GpsPublicationsTask(context, this);
        routeLoader.execute((Void) null);
    }

    @Override
    public void onPublicationListResult(boolean success, boolean empty, ArrayList<Publication> publications) {
        LatLng first = null;
        // The empty flag is not consulted; an empty list simply adds no markers.
        for (Publication publication : publications) {
            try {
                // Coordinates arrive as text, and one that does not parse skips only that
                // publication. E.g. latitude "19.4" with longitude "-99.1" gives a marker, while
                // an empty latitude gives none.
                LatLng place = new LatLng(Double.parseDouble(publication.getLatitude()),
                        Double.parseDouble(publication.getLongitude()));
                map.addMarker(new MarkerOptions().position(place).title(publication.getName()));
                // The first publication that parses becomes the camera target, whatever its place
                // in the list.
                if (first == null) {
                    first = place;
                }
            } catch (NumberFormatException e) {
                Log.e("RutasFragment", "onBidsResult: " + e.getMessage());
            }
        }
        if (first != null) {
            // Zoom level 12 on that point; with no valid coordinates the camera stays where it
            // was.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(first, 12));
        }
    }

    @Override
    public void onDone(boolean success) {
    }

    @Override
    public void onListResult(boolean success, ArrayList<String> items, Object extra) {
    }

    @Override
    public void onMessageResult(boolean success, String message) {
    }

    @Override
    public void onMapsResult(boolean success, ArrayList<PurchasableMap> maps) {
    }

    @Override
    public void onPublicationResult(boolean success, Publication publication) {
    }
}
