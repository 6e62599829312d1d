/*
 * Posts the user id and language and builds one Addon per entry of the addons array. On success it
 * stores that list in AppState and shows it in the list view. A failure leaves both untouched and
 * shows FormTask's toast instead.
 */
package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;
import android.widget.ListView;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.adapters.AddonsAdapter;
import com.vellelio.scrapital.model.Addon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the add-on catalogue, with what each add-on costs this user, into the add-on picker's list
 * and keeps it in the session, where the picker adds up the cost.
 */
public class LoadAddonsTask extends FormTask {

    private ListView list = null;
    /**
     * Protected, so a subclass can read the parsed add-ons. It is the same list object that later
     * goes to AppState and to the adapter.
     */
    protected ArrayList<Addon> addons = new ArrayList<Addon>();

    public LoadAddonsTask(Context context, ListView list) {
        super(context, R.string.URL_ADDONS);
        this.list = list;
    }

    /** Only en_US is asked in English. */
    @Override
    protected Uri.Builder form() {
        return new Uri.Builder().appendQueryParameter("id_user", session.getUserId())
                .appendQueryParameter("idioma", "en_US".equals(session.getLocale()) ? "english" : "spanish");
    }

    @Override
    protected void read(JSONObject answer) throws JSONException {
        JSONArray items = answer.getJSONArray("addons");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Addon addon = new Addon();
            addon.setId(item.getString("id_addon"));
            addon.setLabel(item.getString("name"));
            // The credits value is kept as text in cost; the picker adds these up.
            addon.setCost(item.getString("credits"));
            // Any one of these keys missing throws JSONException and fails the whole load, even if
            // earlier entries parsed.
            addon.setActive(item.getBoolean("available"));
            addons.add(addon);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            // Stored before the adapter is set. The session and the adapter hold the same list
            // object, so a change one makes to an Addon is seen by the other.
            session.setAddons(addons);
            list.setAdapter(new AddonsAdapter(context, addons));
        } else {
            super.onPostExecute(success);
        }
    }
}
