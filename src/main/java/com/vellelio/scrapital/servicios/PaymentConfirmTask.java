package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.model.SupportTicket;

/**
 * Reports a confirmed PayPal payment, the record MainActivity keeps in AppState, so the server adds
 * the package's credits. The server's message is shown as a toast.
 */
public class PaymentConfirmTask extends FormTask {

    public PaymentConfirmTask(Context context) {
        super(context, R.string.URL_CONFIRMA_PAGO);
    }

    @Override
    protected Uri.Builder form() {
        SupportTicket payment = session.getSortOrder();
        return new Uri.Builder()
                .appendQueryParameter("id_user", session.getUserId())
                .appendQueryParameter("id_pago", payment.getDescription())
                .appendQueryParameter("monto", payment.getAssignee())
                .appendQueryParameter("moneda", payment.getSubject())
                .appendQueryParameter("fecha", payment.getCreatedAt())
                .appendQueryParameter("estado", payment.getStatus());
    }
}
