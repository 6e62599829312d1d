/*
 * Posts the current user id to the user-check endpoint in the background and passes the boolean
 * outcome, with an optional caller tag, to a ResultCallback on the UI thread. The outcome is the
 * response's success value, treated as true when that key is missing. A non-200 status, an
 * unparseable body or any exception gives false.
 */
package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.listeners.ResultCallback;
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

public class UserCheckTask extends AsyncTask<Void, Void, Boolean> {

    Context context = null;
    private UserCheckTask activeTask = null;

    private ResultCallback listener;
    AppState session = AppState.getInstance();
    /**
     * Passed back unchanged to the listener, so one listener can tell several checks apart; null
     * when the two-argument constructor is used.
     */
    private String tag = null;

    public UserCheckTask(Context ctx, ResultCallback listener) {
        context = ctx;
        this.listener = listener;
    }

    public UserCheckTask(Context ctx, ResultCallback listener, String tag) {
        context = ctx;
        this.listener = listener;
        this.tag = tag;
    }

    /**
     * Returns false for a status other than 200 or an unparseable body. A parseable body without
     * success counts as true, so {"success":false} gives false and {} gives true.
     */
    private boolean requestUserCheck() throws IOException {
        URL url;
        BufferedReader rd;
        StringBuffer sb;
        String line;
        int status;
        HttpURLConnection connection;
        JSONObject jsonObject;
        boolean result = false;

        try {

            url = new URL(context.getString(R.string.URL_CHECK_USERDATA));

            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Only the user id is sent, as id_user in a form-encoded POST body.
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("id_user", session.getUserId());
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
            if (status !=  HttpURLConnection.HTTP_OK) {
                System.out.println("POST request not worked");
                return result;
            }

            rd = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
            sb = new StringBuffer();
            line = "";
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            rd.close();

            jsonObject = new JSONObject(sb.toString());

            result = true;
            try {
                // The empty catch keeps result true when success is absent or cannot be read as a
                // boolean.
                result = jsonObject.getBoolean("success");
            } catch (JSONException ex) {}

            if(result) {
                result = true;
            } else {
                result = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();

            result = false;
        }

        return result;
    }

    /**
     * IO failures propagate from requestUserCheck and become false here.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        boolean result = true;
        try {
            result = requestUserCheck();
            if(!result)
                return false;
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Each completed run calls the listener exactly once with the outcome and the tag, so listener
     * must not be null. A cancelled task skips this method and never calls the listener.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        activeTask = null;

        if (result) {
            listener.onMessageResult(true, tag);
        } else {
            listener.onMessageResult(false, tag);
        }
    }

    @Override
    protected void onCancelled() {
        activeTask = null;
    }
}
