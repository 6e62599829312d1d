/*
 * Posts the session's user id, the publication id and the edited title, description and price to
 * the edit URL, with the price sent as the text typed. Nothing is checked here. FormTask's default
 * toast reports the server's message, or the retry text, once the request ends.
 */
package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;

import com.vellelio.scrapital.R;

/**
 * Sends the title, description and price typed in the owner's edit dialog.
 */
public class EditPublicationTask extends FormTask {

    private String productId = null;
    private String title = null;
    private String description = null;
    private String price = null;

    public EditPublicationTask(Context context, String productId, String title, String description, String price) {
        super(context, R.string.URL_EDITA_PUBLICACION);
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.price = price;
    }

    @Override
    protected Uri.Builder form() {
        return new Uri.Builder().appendQueryParameter("id_user", session.getUserId())
                .appendQueryParameter("id_publicacion", productId)
                .appendQueryParameter("titulo", title)
                .appendQueryParameter("descripcion", description)
                .appendQueryParameter("precio", price);
    }
}
