package com.vellelio.scrapital.servicios;

import android.content.Context;

import com.vellelio.scrapital.R;

/**
 * Bids amount on the auction on screen (its id is in the session's currentPublicationId).
 */
public class BidTask extends PurchaseTask {

    public BidTask(Context context, String amount) {
        super(context, R.string.URL_OFERTA, amount, null);
    }
}
