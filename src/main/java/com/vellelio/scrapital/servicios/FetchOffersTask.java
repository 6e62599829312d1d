/*
 * Posts the user id and listing id, parses each entry of the offers array into a ResidentialOffer,
 * and reads the index of the accepted one. On success the list gets an OffersAdapter built from
 * both; on failure FormTask's toast appears instead. BidResponseTask starts a new instance after
 * each answered offer, so the list is refilled rather than updated in place.
 */
package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;
import android.widget.ListView;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.adapters.OffersAdapter;
import com.vellelio.scrapital.model.ResidentialOffer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the offers received on one of the user's residential listings into its offers list.
 */
public class FetchOffersTask extends FormTask {

    private String productId = null;
    private ListView list = null;
    private ArrayList<ResidentialOffer> offers = new ArrayList<ResidentialOffer>();
    /**
     * Stays -1 unless the answer's selected value is read.
     */
    private int selected = -1;

    public FetchOffersTask(Context context, String productId, ListView list) {
        super(context, R.string.URL_OBTEN_OFERTAS_RESIDENCIAL);
        this.productId = productId;
        this.list = list;
    }

    @Override
    protected Uri.Builder form() {
        return new Uri.Builder().appendQueryParameter("id_user", session.getUserId())
                .appendQueryParameter("id_publicacion", productId);
    }

    /** selected is the index of the accepted offer, or -1. */
    @Override
    protected void read(JSONObject answer) throws JSONException {
        JSONArray items = answer.getJSONArray("offers");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            ResidentialOffer offer = new ResidentialOffer();
            offer.setOfferId(item.getString("id_offer"));
            offer.setUsername(item.getString("username"));
            offer.setAmount(item.getString("offer"));
            offer.setOfferStatus(item.getString("status"));
            offers.add(offer);
        }
        // Read after the loop, so a missing selected key fails the whole task even when every
        // offer parsed, and then nothing is shown.
        selected = answer.getInt("selected");
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            // The adapter also receives the list view itself along with the selected index. No
            // toast is shown on success.
            list.setAdapter(new OffersAdapter(context, offers, selected, list));
        } else {
            super.onPostExecute(success);
        }
    }
}
