package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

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
 * Reports a credit purchase left unfinished (the session amount holds where it stopped, e.g.
 * "PAYPAL" after a cancelled payment). Once reported, the pending purchase is cleared, so it is
 * reported once. Nothing shows on screen.
 */
public class TrackCompraCreditosTask extends AsyncTask<Void, Void, Boolean> {

    Context context = null;
    AppState session = AppState.getInstance();
    private String userId = null;
    private String currency = null;
    private String origin = null;

    public TrackCompraCreditosTask(Context context, String userId, String currency) {
        this.context = context;
        this.userId = userId;
        this.currency = currency;
        this.origin = session.getAmount();
    }

    private boolean reportaCompra() {
        try {
            URL url = new URL(context.getString(R.string.URL_TRACK_COMPRA_CREDITOS));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("id_user", userId)
                    .appendQueryParameter("moneda", currency)
                    .appendQueryParameter("origen", origin);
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
                return new JSONObject(sb.toString()).getBoolean("success");
            }
        } catch (Exception e) {
            Log.e("TrackCompraCreditosTask", "reportaCompra: " + e.getMessage());
        }
        return false;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return reportaCompra();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            session.setAmount(null);
            session.setCurrency(null);
        }
    }

    @Override
    protected void onCancelled() {
    }
}
