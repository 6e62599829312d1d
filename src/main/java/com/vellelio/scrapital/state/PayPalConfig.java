package com.vellelio.scrapital.state;

import com.paypal.android.sdk.payments.PayPalConfiguration;

/**
 * The PayPal configuration handed to PayPalService and to the payment screen.
 */
public final class PayPalConfig {

    private static final PayPalConfiguration config = new PayPalConfiguration();

    private PayPalConfig() {
    }

    public static PayPalConfiguration getConfig() {
        return config;
    }
}
