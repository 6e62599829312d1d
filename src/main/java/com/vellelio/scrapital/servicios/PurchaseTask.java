package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import com.vellelio.scrapital.R;

/**
 * Buys the industrial publication on screen at its price (an auction at its direct price). Its id
 * is the one the detail task kept in the session's currentPublicationId. After a purchase the buy button goes.
 */
public class PurchaseTask extends FormTask {

    private View button = null;
    private String amount = null;

    public PurchaseTask(Context context, View root, LinearLayout button) {
        this(context, R.string.URL_COMPRA, null, button);
    }

    /** A purchase, or an offer of amount when it is not null, on the publication on screen. */
    PurchaseTask(Context context, int url, String amount, View button) {
        super(context, url);
        this.amount = amount;
        this.button = button;
    }

    @Override
    protected Uri.Builder form() {
        Uri.Builder form = new Uri.Builder().appendQueryParameter("id_user", session.getUserId())
                .appendQueryParameter("id_publicacion", session.getCurrentPublicationId());
        return amount == null ? form : form.appendQueryParameter("oferta", amount);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success && button != null) {
            button.setVisibility(View.GONE);
        }
        super.onPostExecute(success);
    }
}
