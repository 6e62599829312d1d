/*
 * Asks the server to republish one publication for the current user, sending the language and the
 * extra add-ons the user picked, then shows the outcome in a toast. sendRepublish turns the add-on
 * ids held in AppState into five true/false form fields, posts them and reads back "success" and
 * "message". The result reaches showResult through onPostExecute. On failure, the server's message
 * is appended to the retry text.
 */
package com.vellelio.scrapital.servicios;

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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RepublishTask extends AsyncTask<Void, Void, Boolean> {

    Context context = null;
    private RepublishTask self = null;
    private String publicationId = null;
    /**
     * Set from the reply's "message" on the worker thread and read in showResult. It stays null
     * when no reply was parsed.
     */
    private String errorMessage = null;
    AppState session = AppState.getInstance();

    public RepublishTask(Context context, String publicationId) {
        super();
        this.context = context;
        this.publicationId = publicationId;
    }

    /**
     * Returns true only when the reply is HTTP 200 JSON with success true that also carries a
     * "message" string. A missing message turns even a successful reply into false.
     */
    private boolean sendRepublish() throws IOException {
        URL url;
        HttpURLConnection conn;
        String query;
        Uri.Builder builder;
        OutputStream os;
        BufferedWriter writer;
        BufferedReader reader;
        StringBuffer buffer;
        String line;
        JSONObject answer;
        Boolean result;

        try {
            url = new URL(context.getString(R.string.URL_REPUBLICACION));
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            String language = getLanguage();

            /*
             1 ) Banner
             2 ) Spot
             3 ) Email list content
             4 ) One Month Finish Publication
             5 ) Send data to buyers offers
            */
            boolean banner = false;
            boolean spot = false;
            boolean email_list = false;
            boolean one_month_finish = false;
            boolean get_data_to_buyers_offers = false;

            // Each selected id switches on one flag, unknown ids are ignored, and repeated ids
            // change nothing. For example, ["2","4"] sends publish_now=true and
            // publish_one_month_finish=true, with the other three set to false.
            List<String> checked = session.getSelectedAddonIds();
            for(int i = 0; i < checked.size(); i++){
                switch (checked.get(i).toString()){
                    case "1":
                        banner = true;
                        break;
                    case "2":
                        spot = true;
                        break;
                    case "3":
                        email_list = true;
                        break;
                    case "4":
                        one_month_finish = true;
                        break;
                    case "5":
                        get_data_to_buyers_offers = true;
                        break;
                }
            }

            // String.valueOf sends each flag as the text true or false. Add-on 2 (spot) is sent
            // under the field name publish_now.
            builder = new Uri.Builder().appendQueryParameter("idUser", session.getUserId())
                    .appendQueryParameter("idPublicacion", publicationId)
                    .appendQueryParameter("idioma", language)
                    .appendQueryParameter("publish_banner", String.valueOf(banner))
                    .appendQueryParameter("publish_now", String.valueOf(spot))
                    .appendQueryParameter("publish_email_list", String.valueOf(email_list))
                    .appendQueryParameter("publish_one_month_finish", String.valueOf(one_month_finish))
                    .appendQueryParameter("publish_get_data_offers", String.valueOf(get_data_to_buyers_offers));

            query = builder.build().getEncodedQuery();

            os = conn.getOutputStream();
            writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                buffer = new StringBuffer();
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                reader.close();
                answer = new JSONObject(buffer.toString());

                // A missing "success" throws JSONException, and the method returns false.
                result = answer.getBoolean("success");

            } else {
                //POST request not worked
                System.out.println("POST request not worked");
                return false;
            }

            try {
                // The message is read even when success is true; showResult appends it only on
                // failure.
                errorMessage = answer.getString("message");
            } catch (JSONException e) {
                //sin mensaje se considera fallido
                result = false;
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the same locale mapping as the other tasks: es_MX gives spanish, en_US gives english,
     * and anything else gives spanish.
     */
    private String getLanguage() {
        String language;
        switch (session.getLocale()) {
            case "es_MX":
                language = "spanish";
                break;
            case "en_US":
                language = "english";
                break;
            default:
                language = "spanish";
        }
        return language;
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {

        // IOExceptions and runtime exceptions become false here, so the failure toast appears with
        // whatever errorMessage holds.
        try {
            if (sendRepublish()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onCancelled() {
        this.self = null;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        showResult(success);
    }

    /**
     * Runs on the UI thread. The failure text is the retry string, a space, then errorMessage.
     */
    protected void showResult(boolean result) {
        this.self = null;
        if (result) {

            Toast.makeText(context, context.getString(R.string.txt_republicacion_ok), Toast.LENGTH_LONG).show();

        } else {

            Toast.makeText(context, context.getString(R.string.txt_intente_de_nuevo) + " " + errorMessage, Toast.LENGTH_LONG).show();

        }
    }

}
