/*
 * Stand-in for the MercadoPago SDK's payment method model. The first commit calls it by its shrunk
 * name com.mercadopago.d.u; the real name used here is a guess (model.PaymentMethod). Only the
 * members the app calls.
 */
package com.mercadopago.model;

public class PaymentMethod {

    private String id;  // e.g. "visa"

    public String getId() {
        return id;
    }
}
