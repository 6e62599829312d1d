/*
 * Posts a question on a publication: form() sends the session's user id, the publication id passed
 * in and the question text.
 */
package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;

import com.vellelio.scrapital.R;

/**
 * Sends the user's question to the seller of a publication.
 */
public class SendQuestionTask extends FormTask {

    private String productId = null;
    private String question = null;

    public SendQuestionTask(Context context, String productId, String question) {
        super(context, R.string.URL_ENVIA_PREGUNTA);
        this.productId = productId;
        this.question = question;
    }

    @Override
    protected Uri.Builder form() {
        // productId is sent as id_publicacion, the same key PurchaseTask uses for the publication
        // id.
        return new Uri.Builder().appendQueryParameter("id_user", session.getUserId())
                .appendQueryParameter("id_publicacion", productId)
                .appendQueryParameter("pregunta", question);
    }
}
