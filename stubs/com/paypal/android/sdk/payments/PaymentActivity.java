/*
 * Stand-in for the PayPal SDK's payment screen. PayPal is a billing service that cannot be had
 * here, so this screen answers unpaid: it finishes at once with RESULT_CANCELED. Only a test may
 * have it confirm a payment, by calling confirmNextPayment() itself: the next payment shown is then
 * answered RESULT_OK with a PaymentConfirmation under "com.paypal.android.sdk.paymentConfirmation"
 * and written in the Ledger, which the back end's stand-in consults before it adds credits.
 */
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

public class PaymentActivity extends Activity {
    private static boolean confirmNext = false;

    /** For tests only: the next payment this screen is shown is confirmed. */
    public static synchronized void confirmNextPayment() {
        confirmNext = true;
    }

    private static synchronized boolean takeConfirmation() {
        boolean confirm = confirmNext;
        confirmNext = false;
        return confirm;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayPalPayment payment = (PayPalPayment) getIntent().getSerializableExtra("com.paypal.android.sdk.payment");
        if (payment != null && takeConfirmation()) {
            String id = "PAY-" + UUID.randomUUID();
            JSONObject paid = payment.toJSONObject();
            Ledger.add(id, paid.optString("amount"), paid.optString("currency_code"));
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            PaymentConfirmation confirmation = new PaymentConfirmation(payment, id, utc.format(new Date()), "approved");
            setResult(RESULT_OK, new Intent().putExtra("com.paypal.android.sdk.paymentConfirmation", confirmation));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** The payments this stand-in confirmed: id, amount and currency. */
    public static final class Ledger {
        private static final Set<String> payments = Collections.synchronizedSet(new HashSet<String>());

        private Ledger() {
        }

        static void add(String id, String amount, String currency) {
            payments.add(id + " " + amount + " " + currency);
        }

        public static boolean confirmed(String id, String amount, String currency) {
            return payments.contains(id + " " + amount + " " + currency);
        }
    }
}
