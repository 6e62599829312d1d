package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;

import com.vellelio.scrapital.R;

/**
 * Reports a credit purchase left unfinished (the session amount holds where it stopped, e.g.
 * "PAYPAL" after a cancelled payment). Once reported, the pending purchase is cleared, so it is
 * reported once. Nothing shows on screen.
 */
public class TrackCompraCreditosTask extends FormTask {

    private String userId = null;
    private String currency = null;
    private String origin = null;

    public TrackCompraCreditosTask(Context context, String userId, String currency) {
        super(context, R.string.URL_TRACK_COMPRA_CREDITOS);
        this.userId = userId;
        this.currency = currency;
        this.origin = session.getAmount();
    }

    @Override
    protected Uri.Builder form() {
        return new Uri.Builder()
                .appendQueryParameter("id_user", userId)
                .appendQueryParameter("moneda", currency)
                .appendQueryParameter("origen", origin);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            session.setAmount(null);
            session.setCurrency(null);
        }
    }
}
