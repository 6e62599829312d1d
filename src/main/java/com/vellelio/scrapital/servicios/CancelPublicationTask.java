/*
 * Posts the session's user id, the publication id and its kind to the cancel URL on FormTask's
 * background thread. No result handling is overridden, so FormTask's toast shows the server's
 * message, or the retry text, whether or not the cancel succeeded.
 */
package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;

import com.vellelio.scrapital.R;

/**
 * Cancels one of the user's publications; kind is "INDUSTRIAL" or "RESIDENCIAL".
 */
public class CancelPublicationTask extends FormTask {

    private String productId = null;
    private String kind = null;

    public CancelPublicationTask(Context context, String productId, String kind) {
        super(context, R.string.URL_CANCELA_PUBLICACION);
        this.productId = productId;
        this.kind = kind;
    }

    @Override
    protected Uri.Builder form() {
        return new Uri.Builder().appendQueryParameter("id_user", session.getUserId())
                .appendQueryParameter("id_publicacion", productId)
                .appendQueryParameter("tipo", kind);
    }
}
