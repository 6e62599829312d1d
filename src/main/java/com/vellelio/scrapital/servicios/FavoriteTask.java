package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.vellelio.scrapital.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marks or unmarks a publication as one of the user's favourites (the server toggles it). The icon,
 * when there is one, shows the heart the answer gives, and the wishlist the screens read is
 * fetched again.
 */
public class FavoriteTask extends FormTask {

    private ImageView icon = null;
    private String productId = null;
    private boolean favorite = false;

    public FavoriteTask(Context context, ImageView icon, String productId) {
        super(context, R.string.URL_FAVORITO);
        this.icon = icon;
        this.productId = productId;
    }

    @Override
    protected Uri.Builder form() {
        return new Uri.Builder().appendQueryParameter("id_user", session.getUserId())
                .appendQueryParameter("id_publicacion", productId);
    }

    @Override
    protected void read(JSONObject answer) throws JSONException {
        favorite = answer.getBoolean("favorite");
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success && icon != null) {
            icon.setImageResource(favorite ? R.drawable.ic_favorito_si : R.drawable.ic_favorito_no);
        }
        if (success) {
            new WishlistTask(context, null, null, null).execute((Void) null);
        }
        super.onPostExecute(success);
    }
}
