package com.vellelio.scrapital.services;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.vellelio.scrapital.servicios.FirebaseIdRegistrar;

/**
 * Sends the device's new push token to the server, as MainActivity does at start-up.
 */
public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        new FirebaseIdRegistrar(getApplicationContext(), token).execute((Void) null);
    }
}
