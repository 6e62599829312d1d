package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;

import com.vellelio.scrapital.R;

/**
 * Reports a publication left unfinished: the step the sale form reached (session description),
 * the title typed (expiration) and the kind of sale (imageUrl). Once reported, they are cleared, so
 * it is reported once. Nothing shows on screen.
 */
public class TrackPublicacionesTask extends FormTask {

    private String step = null;
    private String title = null;
    private String kind = null;

    public TrackPublicacionesTask(Context context) {
        super(context, R.string.URL_TRACK_PUBLICACIONES);
        this.step = session.getSaleStep();
        this.title = session.getSaleTitle();
        this.kind = session.getSaleType();
    }

    @Override
    protected Uri.Builder form() {
        return new Uri.Builder()
                .appendQueryParameter("id_user", session.getUserId())
                .appendQueryParameter("etapa", step)
                .appendQueryParameter("titulo", title)
                .appendQueryParameter("tipo", kind);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            session.setSaleStep(null);
            session.setSaleTitle(null);
            session.setSaleType(null);
        }
    }
}
