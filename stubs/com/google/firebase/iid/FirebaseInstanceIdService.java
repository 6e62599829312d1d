/*
 * Stand-in for Firebase's token service base class (firebase-iid): a plain Service whose
 * onTokenRefresh the app overrides. The stand-in's token never changes (see FirebaseInstanceId),
 * so no token-refresh event ever comes to it.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
