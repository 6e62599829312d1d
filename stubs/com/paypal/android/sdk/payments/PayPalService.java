/*
 * Stand-in for the PayPal SDK's background service (a billing service, which cannot be had here).
 * The app starts it with its PayPalConfiguration while the credits screen is up and stops it on
 * any other drawer entry; payments go through PaymentActivity, so it has nothing to do.
 */
package com.paypal.android.sdk.payments;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PayPalService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
