/*
 * Buys or gifts a map for the current user on a background thread and then shows the server's
 * text. requestPurchase posts the map id, user id, language and gift flag, and stores the
 * response's messages field in errorMessage whether success was true or false. onPostExecute
 * branches on whether that field is set, not on the returned boolean. When it is set, the message
 * is shown, a new-maps flag is written to UserPrefs and the session device id is set to "1";
 * otherwise a generic error toast appears.
 */
package com.vellelio.scrapital.servicios;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.state.AppState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import com.vellelio.scrapital.utilidades.UserPrefs;

public class PurchaseMapTask extends AsyncTask<Void, Void, Boolean> {

    Context context = null;
    AppState session = AppState.getInstance();

    private String mapId = null;
    /**
     * Cleared in onPreExecute and filled only when a 200 response parses with both success and
     * messages present.
     */
    private String errorMessage = null;
    private boolean isGift = false;

    ProgressDialog progressDialog = null;

    public PurchaseMapTask(Context context, String mapId, boolean isGift) {
        this.context = context;
        this.mapId = mapId;
        this.isGift = isGift;
    }

    private boolean requestPurchase() throws IOException {
        URL url;
        String line;
        int responseCode;
        HttpURLConnection connection;

        try {
            url = new URL(context.getString(R.string.URL_COMPRA_MAPA));
            connection = (HttpURLConnection) url.openConnection();

            connection.setReadTimeout(10000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            String lang = getLanguageParam();

            // Sent as the text "true" or "false".
            String isGiftTxt = String.valueOf(isGift);

            // Form body such as id_mapa=3&id_user=7&idioma=english&is_regalo=false.
            Uri.Builder builder =
                    new Uri.Builder().appendQueryParameter("id_mapa", mapId)
                            .appendQueryParameter("id_user", session.getUserId())
                            .appendQueryParameter("idioma", lang)
                            .appendQueryParameter("is_regalo", isGiftTxt);

            String query = builder.build().getEncodedQuery();

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            connection.connect();

            responseCode = connection.getResponseCode();

            if (responseCode ==  HttpURLConnection.HTTP_OK) {
                BufferedReader rd = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                StringBuffer sb = new StringBuffer();
                line = "";

                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }

                rd.close();

                JSONObject json = new JSONObject(sb.toString());

                // A missing success or messages key throws JSONException, which is caught below.
                // errorMessage then stays null, and the generic error toast is shown.
                Boolean result = json.getBoolean("success");

                if(result) {
                    errorMessage = json.getString("messages");
                    return true;
                } else {
                    errorMessage = json.getString("messages");
                    return false;
                }
            } else {
                System.out.println("POST request not worked");
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * en_US maps to "english"; es_MX and any other locale map to "spanish".
     */
    private String getLanguageParam() {
        String lang = "spanish";
        switch (session.getLocale()) {
            case "es_MX":
                lang = "spanish";
                break;
            case "en_US":
                lang = "english";
                break;
        }

        return lang;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Reset before each run so onPostExecute sees only text from this request.
        errorMessage = null;
        progressDialog = ProgressDialog.show(context, "", context.getString(R.string.txt_cargando), true);
        progressDialog.show();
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

    /**
     * A non-null errorMessage means the server replied with parseable JSON. The result argument is
     * not read, so a reply with success false also takes this branch and updates the stored flags.
     */
    protected void onPostExecute(Boolean result) {
        if (errorMessage != null) {

            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            UserPrefs.setNewMaps(context, "1");

            session.setDeviceId("1");
        } else {
            Toast.makeText(context, context.getString(R.string.txt_error), Toast.LENGTH_LONG).show();
        }

        progressDialog.dismiss();
    }

    @Override
    protected void onCancelled() {
        progressDialog.dismiss();
    }
}
