/*
 * Posts the session's user id, the offer id and the answer to the offer-response URL through
 * FormTask's background request. On a successful answer the accept/reject buttons are hidden and a
 * new FetchOffersTask refills the same list. A toast follows either way.
 */
package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.vellelio.scrapital.R;

/**
 * Accepts ("1") or rejects ("0") an offer on the residential listing on screen, then reloads its
 * offers list (the listing's id is in the session's currentPublicationId).
 */
public class BidResponseTask extends FormTask {

    private String offerId = null;
    private String response = null;
    private LinearLayout buttons = null;
    private ListView list = null;

    public BidResponseTask(Context context, String offerId, String bidder, String response, LinearLayout buttons, ListView list) {
        super(context, R.string.URL_RESPONDE_OFERTA);
        this.offerId = offerId;
        this.response = response;
        this.buttons = buttons;
        this.list = list;
    }

    @Override
    protected Uri.Builder form() {
        // response is passed through as given; nothing here checks that it is "1" or "0".
        return new Uri.Builder().appendQueryParameter("id_user", session.getUserId())
                .appendQueryParameter("id_oferta", offerId)
                .appendQueryParameter("respuesta", response);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Both steps run only on success, so after a failure the buttons stay visible and the list
        // keeps its old rows, letting the user answer again.
        if (success) {
            buttons.setVisibility(View.GONE);
            new FetchOffersTask(context, session.getCurrentPublicationId(), list).execute((Void) null);
        }
        super.onPostExecute(success);
    }
}
