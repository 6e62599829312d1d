/*
 * Stand-in for Firebase's instance id (firebase-iid), which needs Google Play services and Google's
 * servers: here it makes up the device's push token itself, with no network. Only the members the
 * app calls.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** The token of this install: made up on first use, then the same for as long as the app runs. */
    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
