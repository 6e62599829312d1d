package com.vellelio.scrapital.utilidades;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.listeners.ResultCallback;
import com.vellelio.scrapital.model.Addon;
import com.vellelio.scrapital.servicios.LoadAddonsTask;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The add-on picker shown before a publication is republished: the catalogue, with the add-ons the
 * publication already has checked. The ids picked gather in the session's search terms, and
 * confirming hands onDone(true) to the host, which then republishes.
 */
public class AddonsDialog {

    public void show(final Context host, final ArrayList<String> activeAddons, String publicationId, boolean advanced) {
        final Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(host).inflate(R.layout.popup_layout_addons, null);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The add-ons the publication has are known by name.
        new LoadAddonsTask(host, (ListView) view.findViewById(R.id.lvAddons)) {
            @Override
            protected void read(JSONObject answer) throws JSONException {
                super.read(answer);
                for (Addon addon : addons) {
                    addon.setActive(activeAddons.contains(addon.getLabel()));
                }
            }
        }.execute((Void) null);

        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (v.getId() == R.id.btnConfirmar) {
                    ((ResultCallback) host).onDone(true);
                }
            }
        };
        view.findViewById(R.id.popup_root).setOnClickListener(close);
        view.findViewById(R.id.btnCancelar).setOnClickListener(close);
        view.findViewById(R.id.btnConfirmar).setOnClickListener(close);
        dialog.show();
    }
}
