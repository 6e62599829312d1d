package com.vellelio.scrapital.servicios;

import android.content.Context;

import com.vellelio.scrapital.R;

/**
 * Offers amount for the residential listing on screen (its id is in the session's currentPublicationId).
 */
public class ResidentialBidTask extends PurchaseTask {

    public ResidentialBidTask(Context context, String amount) {
        super(context, R.string.URL_OFERTA_RESIDENCIAL, amount, null);
    }
}
