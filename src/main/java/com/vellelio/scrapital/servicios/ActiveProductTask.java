package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.listeners.ResultCallback;

/**
 * Asks whether a publication tapped on the map is still open; the listener's onDone hears the
 * answer and opens it or says it is no longer available.
 */
public class ActiveProductTask extends FormTask {

    private String productId = null;
    private String type = null;
    private ResultCallback listener = null;

    public ActiveProductTask(Context context, String productId, String type, ResultCallback listener) {
        super(context, R.string.URL_PUBLICACION_ACTIVA);
        this.productId = productId;
        this.type = type;
        this.listener = listener;
    }

    @Override
    protected Uri.Builder form() {
        return new Uri.Builder().appendQueryParameter("id_publicacion", productId)
                .appendQueryParameter("tipo", type);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDone(success);
    }
}
