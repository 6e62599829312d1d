package com.vellelio.scrapital.utilidades;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.mercadopago.model.PaymentMethod;
import com.vellelio.scrapital.R;
import com.vellelio.scrapital.state.AppState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * MercadoPago: once its card form has answered (MainActivity, request code 6), the back end makes
 * the payment of the credit package being bought with the card token, and grants the credits.
 */
public final class PaymentHelper {

    private PaymentHelper() {
    }

    /**
     * Posts the token, installments, issuer and payment method with the user and the price and
     * currency of the package chosen (kept in AppState), and shows the server's message. The last
     * argument is not used.
     */
    public static void startPayment(final Activity activity, final String token, final Integer installments, final Long issuerId,
                                    final PaymentMethod paymentMethod, Object extra) {
        final AppState session = AppState.getInstance();

        new AsyncTask<Void, Void, Boolean>() {
            private String message = null;

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    URL url = new URL(activity.getString(R.string.URL_PAGO_MERCADOPAGO));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("id_user", session.getUserId())
                            .appendQueryParameter("monto", session.getAmount())
                            .appendQueryParameter("moneda", session.getCurrency())
                            .appendQueryParameter("token", token)
                            .appendQueryParameter("installments", String.valueOf(installments))
                            .appendQueryParameter("issuer_id", String.valueOf(issuerId))
                            .appendQueryParameter("payment_method_id", paymentMethod.getId());
                    String query = builder.build().getEncodedQuery();

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    conn.connect();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuffer sb = new StringBuffer();
                        String line;
                        while ((line = in.readLine()) != null) {
                            sb.append(line);
                        }
                        in.close();

                        JSONObject jsonObj = new JSONObject(sb.toString());
                        message = jsonObj.optString("message", null);
                        return jsonObj.getBoolean("success");
                    }
                } catch (Exception e) {
                    Log.e("PaymentHelper", "startPayment: " + e.getMessage());
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    // The purchase is complete, so nothing is left to track.
                    session.setAmount(null);
                    session.setCurrency(null);
                }
                Toast.makeText(activity, message != null ? message : activity.getString(R.string.intente_de_nuevo), Toast.LENGTH_LONG).show();
            }
        }.execute((Void) null);
    }
}
