/*
 * Stand-in for the PayPal SDK's payment: the amount and currency the payment screen is asked to
 * charge. MainActivity reads them back from the confirmation as "amount" and "currency_code".
 */
package com.paypal.android.sdk.payments;

import java.io.Serializable;
import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public final class PayPalPayment implements Serializable {
    private final BigDecimal amount;
    private final String currency;

    public PayPalPayment(BigDecimal amount, String currency) {
        this.amount = amount;
        this.currency = currency;
    }

    public JSONObject toJSONObject() {
        try {
            return new JSONObject().put("amount", amount.toPlainString()).put("currency_code", currency);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
