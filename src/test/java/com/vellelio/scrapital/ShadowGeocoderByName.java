package com.vellelio.scrapital;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow for the platform's address search by name. At SDK 35 Geocoder.getFromLocationName
 * waits for a location service that Robolectric 4.18 does not answer (it times out after 15 s),
 * so this answers the addresses a test puts in {@link #addresses}, at most maxResults of them.
 */
@Implements(Geocoder.class)
public class ShadowGeocoderByName {
    public static final List<Address> addresses = new ArrayList<>();

    @Implementation
    protected void getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude,
            double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude,
            Geocoder.GeocodeListener listener) {
        listener.onGeocode(new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size()))));
    }
}
