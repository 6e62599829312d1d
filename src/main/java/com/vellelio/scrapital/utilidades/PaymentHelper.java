package com.vellelio.scrapital.utilidades;

import android.app.Activity;
import android.net.Uri;

import com.mercadopago.model.PaymentMethod;
import com.vellelio.scrapital.R;
import com.vellelio.scrapital.servicios.FormTask;
import com.vellelio.scrapital.state.AppState;

/**
 * MercadoPago: once its card form has answered (MainActivity, request code 6), the back end makes
 * the payment of the credit package being bought with the card token, and grants the credits.
 */
public final class PaymentHelper {

    private PaymentHelper() {
    }

    /**
     * Posts the token, installments, issuer and payment method with the user and the price and
     * currency of the package chosen (kept in AppState), and shows the server's message. The last
     * argument is not used.
     */
    public static void startPayment(final Activity activity, final String token, final Integer installments, final Long issuerId,
                                    final PaymentMethod paymentMethod, Object extra) {
        final AppState session = AppState.getInstance();

        new FormTask(activity, R.string.URL_PAGO_MERCADOPAGO) {
            @Override
            protected Uri.Builder form() {
                return new Uri.Builder()
                        .appendQueryParameter("id_user", session.getUserId())
                        .appendQueryParameter("monto", session.getAmount())
                        .appendQueryParameter("moneda", session.getCurrency())
                        .appendQueryParameter("token", token)
                        .appendQueryParameter("installments", String.valueOf(installments))
                        .appendQueryParameter("issuer_id", String.valueOf(issuerId))
                        .appendQueryParameter("payment_method_id", paymentMethod.getId());
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    // The purchase is complete, so nothing is left to track.
                    session.setAmount(null);
                    session.setCurrency(null);
                }
                super.onPostExecute(success);
            }
        }.execute((Void) null);
    }
}
