/*
 * Sends a marketplace purchase or donation for the current user to the server in the background
 * and reports the server's answer as a toast. requestPurchase posts the user, article and credits,
 * stores the response's message field, and returns whether success was true. onPostExecute chooses
 * what to show from the stored message alone, not from the boolean result. A progress dialog
 * opened in onPreExecute is dismissed when the task finishes or is cancelled.
 */
package com.vellelio.scrapital.servicios;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.state.AppState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketplacePurchaseTask extends AsyncTask<Void, Void, Boolean> {

    Context context = null;

    MarketplacePurchaseTask activeTask = null;
    private String articleId = null;
    /**
     * Sent unchanged as the credits form value; the task neither parses nor checks it.
     */
    private String credits = null;
    /**
     * Server text from the response. It stays null when the request throws, the status is not 200,
     * the body does not parse or the key is absent.
     */
    private String message = null;
    /**
     * Only changes which confirmation toast is shown; the request is identical for purchases and
     * donations.
     */
    private boolean isDonation = false;

    ProgressDialog progressDialog = null;

    AppState session = AppState.getInstance();

    public MarketplacePurchaseTask(Context ctx, String art_id, String credits, boolean isDonation) {
        context = ctx;
        articleId = art_id;
        this.isDonation = isDonation;
        this.credits = credits;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        boolean result = true;
        try {
            result = requestPurchase();
            if(!result)
                return false;
        } catch (Exception e) {
            progressDialog.dismiss();
            return false;
        }

        return true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = ProgressDialog.show(context, "", context.getString(R.string.txt_cargando), true);
        progressDialog.show();
    }

    /**
     * Message "OK" shows the localized purchase or donation confirmation, any other text is shown
     * verbatim, and null shows nothing. A reply with success false and message "OK" still shows
     * the confirmation, since result is not consulted.
     */
    protected void onPostExecute(Boolean result) {

        try {
            if(message != null)
            {
                if( message.equals("OK") ) {

                    if(!isDonation) {
                        Toast.makeText(context, context.getString(R.string.txt_compra_ok_marketplace), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, context.getString(R.string.txt_donativo_ok_marketplace), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            }
        }catch (Resources.NotFoundException ex) {
            Log.e("compraMarket", "onPostExecute: " + ex.getMessage());
        }


        progressDialog.dismiss();
    }

    @Override
    protected void onCancelled() {
        activeTask = null;
        progressDialog.dismiss();
    }

    /**
     * Returns true only for a 200 response whose JSON has success true. Every exception is caught
     * and logged here, so a failure yields false and never reaches the caller's catch.
     */
    public boolean requestPurchase() {
        boolean result = false;

        URL url;
        BufferedReader rd = null;
        StringBuffer sb;
        String line;
        int status;
        HttpURLConnection connection;
        JSONObject json;
        try {
            url = new URL(context.getString(R.string.URL_COMPRA_MARKETPLACE));
            connection = (HttpURLConnection) url.openConnection();

            connection.setReadTimeout(10000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);


            // Form body such as id_user=7&id_article=12&credits=50, with each value URL-encoded by
            // Uri.Builder.
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("id_user", session.getUserId())
                    .appendQueryParameter("id_article", articleId)
                    .appendQueryParameter("credits", credits);

            String query = builder.build().getEncodedQuery();

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            connection.connect();

            status = connection.getResponseCode();
            if (status ==  HttpURLConnection.HTTP_OK) {

                rd = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                sb = new StringBuffer();
                line = "";
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                rd.close();

                //Procesar la respuesta
                try {
                    json = new JSONObject(sb.toString());

                    //Obtener el resultado
                    boolean success = json.getBoolean("success");

                    //Obtener el mensaje
                    try {
                        // Read even when success is false, so server error text reaches the toast.
                        // A missing message key is only logged, and message stays as it was.
                        message = json.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if( success ){
                        result = true;
                    }

                } catch (JSONException e) {
                    // An unparseable body or a missing success key gives false without setting
                    // message.
                    result = false;
                }

            } else {
                System.out.println("POST request not worked");
                result = false;
            }
        } catch ( Exception e) {
            Log.e("compraMarket","compraMarketplace: error "+e.getMessage());
        } finally {
            // Closes the reader if an exception happened after it was opened; on the normal path
            // it was already closed above.
            try {
                if (rd != null) {
                    rd.close();
                }
            } catch ( Exception ex ){
                Log.e("compraMarket","compraMarketplace: "+ex.getMessage()); }
        }

        return result;
    }
}
