/*
 * Stand-in for the MercadoPago SDK's checkout screen (its card form), which answers MainActivity
 * under request code 6; the name is this project's own. MercadoPago is a billing service that can't
 * be had here, so this screen answers unpaid: it finishes at once with RESULT_CANCELED and an
 * "apiException" text. Only a test may have it answer a card token, by calling
 * answerNextWithCard(paymentMethodId) itself: the next checkout then answers RESULT_OK with "token"
 * and "paymentMethod" (JSON), as MainActivity reads them. No such payment is ever confirmed: the back
 * end's stand-in refuses every MercadoPago token.
 */
package com.mercadopago;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class CheckoutActivity extends Activity {
    private static String nextCard = null;

    /** For tests only: the next checkout answers a token for a card of this payment method (e.g. "visa"). */
    public static synchronized void answerNextWithCard(String paymentMethodId) {
        nextCard = paymentMethodId;
    }

    private static synchronized String takeCard() {
        String card = nextCard;
        nextCard = null;
        return card;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String card = takeCard();
        if (card != null) {
            setResult(RESULT_OK, new Intent().putExtra("token", UUID.randomUUID().toString())
                    .putExtra("paymentMethod", "{\"id\":\"" + card + "\"}"));
        } else {
            setResult(RESULT_CANCELED, new Intent().putExtra("apiException", "Pago con MercadoPago cancelado"));
        }
        finish();
    }
}
