package com.vellelio.scrapital.servicios;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.vellelio.scrapital.R;
import com.vellelio.scrapital.model.SupportTicket;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.state.PayPalConfig;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the credit packages into the grid. A tapped package is paid with PayPal: the pending
 * purchase and an empty payment record go into AppState, and the payment screen is started for
 * request code 1, whose result MainActivity handles.
 */
public class CreditPackagesTask extends AsyncTask<Void, Void, Boolean> {

    Context context = null;
    AppState session = AppState.getInstance();
    private GridView grid = null;
    private ArrayList<String> labels = new ArrayList<>();
    private ArrayList<String> prices = new ArrayList<>();
    private ArrayList<String> currencies = new ArrayList<>();

    public CreditPackagesTask(Context context, GridView grid) {
        this.context = context;
        this.grid = grid;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Only "en_US" is sent as english; every other locale as spanish.
            Uri.Builder form = new Uri.Builder()
                    .appendQueryParameter("idioma", "en_US".equals(session.getLocale()) ? "english" : "spanish");
            JSONArray packages = new JSONObject(FormPostTask.post(context, R.string.URL_PAQUETES_CREDITOS, form))
                    .getJSONArray("packages");
            for (int i = 0; i < packages.length(); i++) {
                JSONObject p = packages.getJSONObject(i);
                labels.add(p.getString("name") + ": " + p.getString("credits") + " " + context.getString(R.string.txtcreditos)
                        + ", $" + p.getString("price") + " " + p.getString("currency"));
                prices.add(p.getString("price"));
                currencies.add(p.getString("currency"));
            }
            return true;
        } catch (Exception e) {
            Log.e("CreditPackagesTask", "doInBackground: error " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (!success) {
            Toast.makeText(context, context.getString(R.string.intente_de_nuevo), Toast.LENGTH_LONG).show();
            return;
        }
        grid.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, labels));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                session.setAmount(prices.get(position));
                session.setCurrency(currencies.get(position));
                session.setSupportTicket(new SupportTicket());

                Intent intent = new Intent(context, PaymentActivity.class);
                intent.putExtra("com.paypal.android.sdk.paypalConfiguration", PayPalConfig.getConfig());
                intent.putExtra("com.paypal.android.sdk.payment",
                        new PayPalPayment(new BigDecimal(prices.get(position)), currencies.get(position)));
                ((Activity) context).startActivityForResult(intent, 1);
            }
        });
    }
}
