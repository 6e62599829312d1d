package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vellelio.scrapital.R;

/**
 * Buys the residential listing on screen at its price (its id is in the session's currentPublicationId).
 */
public class PurchaseResidenceTask extends PurchaseTask {

    public PurchaseResidenceTask(Context context, RelativeLayout root, LinearLayout button) {
        super(context, R.string.URL_COMPRA_RESIDENCIAL, null, button);
    }
}
