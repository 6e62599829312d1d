/*
 * Asks the residential republish endpoint to republish one publication for the current user in the
 * user's language, then shows success or the server's message in a toast. Unlike RepublishTask,
 * the body carries only the user id, the publication id and the language. A missing "message" in
 * the reply does not change the outcome. sendResidentialRepublish runs on the worker thread, and
 * showResult runs on the UI thread through onPostExecute.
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

import org.json.JSONException;
import org.json.JSONObject;

public class ResidentialRepublishTask extends AsyncTask<Void, Void, Boolean> {

    Context context = null;
    private ResidentialRepublishTask self = null;
    private String publicationId = null;
    /**
     * Filled from the reply's "message" when it is present; otherwise it keeps its earlier value,
     * which is null on a fresh task.
     */
    private String errorMessage = null;
    AppState session = AppState.getInstance();

    public ResidentialRepublishTask(Context context, String publicationId) {
        super();
        this.context = context;
        this.publicationId = publicationId;
    }

    /**
     * Returns the server's success flag for an HTTP 200 JSON reply. A non-200 status or a reply
     * that cannot be parsed gives false, and IOExceptions are passed up to doInBackground.
     */
    private boolean sendResidentialRepublish() throws IOException {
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
            url = new URL(context.getString(R.string.URL_REPUBLICACION_RESIDENCIAL));
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            String language = getLanguage();

            // The body is idUser=<user id>&idPublicacion=<id>&idioma=<language>, percent-encoded.
            builder = new Uri.Builder().appendQueryParameter("idUser", session.getUserId())
                    .appendQueryParameter("idPublicacion", publicationId)
                    .appendQueryParameter("idioma", language);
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

                // A missing success key throws JSONException, which the outer catch turns into
                // false.
                result = answer.getBoolean("success");

            } else {
                //POST request not worked
                System.out.println("POST request not worked");
                return false;
            }

            try {
                errorMessage = answer.getString("message");
            } catch (JSONException e) {
                //no se encontro el mensaje, ignorar
            }
            // The success flag alone decides the result, whether or not a message was found.
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Maps es_MX to spanish and en_US to english; any other locale code falls back to spanish.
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

        // Any exception becomes false, so the failure toast is shown.
        try {
            if (sendResidentialRepublish()) {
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
