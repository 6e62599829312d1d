/*
 * Posts the seller's answer to a question: form() pairs the signed-in user's id from the session
 * with the question id and answer text given to the constructor.
 */
package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;

import com.vellelio.scrapital.R;

/**
 * Sends the seller's answer to a question asked on one of their publications.
 */
public class SendAnswerTask extends FormTask {

    private String questionId = null;
    private String answer = null;

    public SendAnswerTask(Context context, String questionId, String answer) {
        super(context, R.string.URL_ENVIA_RESPUESTA);
        this.questionId = questionId;
        this.answer = answer;
    }

    @Override
    protected Uri.Builder form() {
        // The user id is read when the form is built, not at construction.
        return new Uri.Builder().appendQueryParameter("id_user", session.getUserId())
                .appendQueryParameter("id_pregunta", questionId)
                .appendQueryParameter("respuesta", answer);
    }
}
