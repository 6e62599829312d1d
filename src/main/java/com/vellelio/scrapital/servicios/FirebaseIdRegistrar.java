/*
 * Sends the device's Firebase id and the current user id from the shared AppState to the server on
 * a background thread, and reports whether the server accepted it. doInBackground calls
 * registerFirebaseId, which builds a form-encoded POST, reads the whole reply and takes its
 * "success" flag. Any exception along the way becomes false. The boolean then reaches showResult
 * on the UI thread through onPostExecute, and subclasses can override that protected hook to act
 * on it.
 */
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

public class FirebaseIdRegistrar extends AsyncTask<Void, Void, Boolean> {

    Context context = null;
    String message = null;
    private String firebaseId = null;
    AppState session = AppState.getInstance();

    public FirebaseIdRegistrar(Context context, String firebaseId) {
        super();
        this.context = context;
        this.firebaseId = firebaseId;
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {

        // Any exception that escapes registerFirebaseId, including runtime ones, is turned into
        // false, so the task never ends with an error.
        try {
            if (registerFirebaseId()) {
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
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        showResult(success);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        message = null;
    }

    protected void showResult(boolean result) {
    }

    /**
     * Returns true only when the server answers HTTP 200 with a JSON object whose "success" is
     * true. A non-200 status, an unreadable body, a missing field or a network error all leave the
     * initial false.
     */
    public boolean registerFirebaseId() {
        boolean registered = false;
        JSONObject answer;
        URL url;
        HttpURLConnection conn;
        String query;
        Uri.Builder builder;
        OutputStream os;
        BufferedWriter writer;
        BufferedReader reader = null;
        StringBuffer buffer;
        String line;

        try {

            url = new URL(context.getString(R.string.URL_AGREGA_FIREBASEID));
            conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are in milliseconds: 10 s to wait for data and 15 s to connect.
            // Exceeding either throws, and the method returns false.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Encodes the pair as id_usuario=...&firebaseid=..., percent-escaping special
            // characters. This string is written as the POST body, not appended to the URL.
            builder = new Uri.Builder().appendQueryParameter("id_usuario", session.getUserId()).appendQueryParameter("firebaseid", firebaseId);
            query = builder.build().getEncodedQuery();

            os = conn.getOutputStream();
            writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            // The body has to be written and closed before the response code is requested, because
            // reading the status is what completes the request.
            writer.close();
            os.close();

            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                buffer = new StringBuffer();
                // readLine drops line breaks, so a reply spread over several lines is joined into
                // one JSON text before parsing.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                reader.close();
                answer = new JSONObject(buffer.toString());
                // the method reports the server's success flag
                registered = answer.getBoolean("success");

            } else {
                //POST request not worked
                System.out.println("POST request not worked");
            }


        } catch (Exception e) {
            Log.e("RegistraFirebaseIdTask", "registraFirebase: error "  + e.getMessage());
        } finally {
            // The reader is non-null only after the 200 branch opened it. This close covers an
            // exception thrown after that point, and closing an already closed reader has no
            // effect.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Log.e("RegistraFirebaseIdTask", "registraFirebase: " + e.getMessage());
                }
            }
        }

        return registered;
    }
}
