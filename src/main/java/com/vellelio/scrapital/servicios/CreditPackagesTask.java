/*
 * Fetches the package list in the user's language and turns each entry into a display label plus
 * its price and currency. Once the answer arrives on the main thread, the grid gets the labels and
 * a click handler, and the chosen payment option then decides which checkout starts. The context
 * must be an Activity, because both checkouts are started from it for a result.
 */
package com.vellelio.scrapital.servicios;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.mercadopago.CheckoutActivity;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.vellelio.scrapital.R;
import com.vellelio.scrapital.model.SupportTicket;
import com.vellelio.scrapital.state.PayPalConfig;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the credit packages into the grid. A tapped package asks how to pay, and the pending
 * purchase goes into AppState. PayPal: an empty payment record goes into AppState too, and the
 * payment screen is started for request code 1; MercadoPago: its checkout is started for request
 * code 6. MainActivity handles both results.
 */
public class CreditPackagesTask extends FormTask {

    private GridView grid = null;
    /**
     * labels, prices and currencies grow together in read, so index i of each describes the same
     * package. A grid position can therefore be used to index all three.
     */
    private ArrayList<String> labels = new ArrayList<>();
    private ArrayList<String> prices = new ArrayList<>();
    private ArrayList<String> currencies = new ArrayList<>();

    public CreditPackagesTask(Context context, GridView grid) {
        super(context, R.string.URL_PAQUETES_CREDITOS);
        this.grid = grid;
    }

    @Override
    protected Uri.Builder form() {
        // Only "en_US" is sent as english; every other locale as spanish.
        return new Uri.Builder().appendQueryParameter("idioma", "en_US".equals(session.getLocale()) ? "english" : "spanish");
    }

    @Override
    protected void read(JSONObject answer) throws JSONException {
        // A missing packages array throws JSONException, which doInBackground turns into a failed
        // task, so the grid is left without an adapter.
        JSONArray packages = answer.getJSONArray("packages");
        for (int i = 0; i < packages.length(); i++) {
            JSONObject p = packages.getJSONObject(i);
            // For example, name "Basic", credits "10", price "5.00" and currency "USD" give
            // "Basic: 10 " followed by the txtcreditos text and then ", $5.00 USD".
            labels.add(p.getString("name") + ": " + p.getString("credits") + " " + context.getString(R.string.txtcreditos)
                    + ", $" + p.getString("price") + " " + p.getString("currency"));
            prices.add(p.getString("price"));
            currencies.add(p.getString("currency"));
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // On failure only FormTask's toast shows. On success no toast appears, because this branch
        // never calls the superclass method.
        if (!success) {
            super.onPostExecute(false);
            return;
        }
        grid.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, labels));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(context).setTitle(R.string.compra_forma_pago)
                        .setItems(R.array.compra_formas_pago, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Amount and currency are saved before the branch so both the
                                // MercadoPago and the PayPal path find the chosen package in
                                // AppState.
                                session.setAmount(prices.get(position));
                                session.setCurrency(currencies.get(position));
                                // Index 1 of the compra_formas_pago items opens the MercadoPago
                                // checkout; every other index falls through to PayPal.
                                if (which == 1) {
                                    ((Activity) context).startActivityForResult(new Intent(context, CheckoutActivity.class), 6);
                                    return;
                                }
                                // A fresh empty record replaces any earlier one before the PayPal
                                // screen starts.
                                session.setSupportTicket(new SupportTicket());

                                Intent intent = new Intent(context, PaymentActivity.class);
                                intent.putExtra("com.paypal.android.sdk.paypalConfiguration", PayPalConfig.getConfig());
                                // The price text is parsed by BigDecimal, so it must be a plain
                                // decimal such as 5.00. The payment uses the same position's price
                                // and currency that were saved to the session above.
                                intent.putExtra("com.paypal.android.sdk.payment",
                                        new PayPalPayment(new BigDecimal(prices.get(position)), currencies.get(position)));
                                ((Activity) context).startActivityForResult(intent, 1);
                            }
                        }).show();
            }
        });
    }
}
