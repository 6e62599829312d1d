/*
 * Stand-in for the PayPal SDK's configuration: the app builds it (state.PayPalConfig) and hands it
 * to PayPalService and to PaymentActivity as an intent extra. There is no PayPal account here, so
 * it carries nothing.
 */
package com.paypal.android.sdk.payments;

import java.io.Serializable;

public final class PayPalConfiguration implements Serializable {
}
