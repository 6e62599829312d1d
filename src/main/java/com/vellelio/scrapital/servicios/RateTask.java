package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;

import com.vellelio.scrapital.R;

/**
 * Sends the rating of a sale: the buyer rates the seller (attention, delivery, quality) or the
 * seller rates the buyer (communication, payment), each with a comment. The server's message is
 * shown as a toast.
 */
public class RateTask extends FormTask {

    private String saleId, attention, delivery, quality, communication, payment, comment;
    private boolean buyerRatesSeller;

    public RateTask(Context context, String saleId, boolean buyerRatesSeller, String attention, String delivery,
                    String quality, String communication, String payment, String comment) {
        super(context, R.string.URL_CALIFICA);
        this.saleId = saleId;
        this.buyerRatesSeller = buyerRatesSeller;
        this.attention = attention;
        this.delivery = delivery;
        this.quality = quality;
        this.communication = communication;
        this.payment = payment;
        this.comment = comment;
    }

    @Override
    protected Uri.Builder form() {
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("id_user", session.getUserId())
                .appendQueryParameter("id_sell", saleId)
                .appendQueryParameter("comentario", comment);
        if (buyerRatesSeller) {
            return builder.appendQueryParameter("tipo", "COMPRADOR")
                    .appendQueryParameter("atencion", attention)
                    .appendQueryParameter("envio", delivery)
                    .appendQueryParameter("calidad", quality);
        }
        return builder.appendQueryParameter("tipo", "VENDEDOR")
                .appendQueryParameter("comunicacion", communication)
                .appendQueryParameter("pago", payment);
    }
}
