package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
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

import org.json.JSONObject;

/**
 * Posts a form to one endpoint and shows the server's message as a toast; the result is the
 * reply's "success".
 */
abstract class FormPostTask extends AsyncTask<Void, Void, Boolean> {

    Context context = null;
    AppState session = AppState.getInstance();
    private final int url;
    private String message = null;

    FormPostTask(Context context, int url) {
        this.context = context;
        this.url = url;
    }

    /** The form fields to post. */
    abstract Uri.Builder form();

    /**
     * Posts the form as the other tasks do (15 s to connect, 10 s per read) and answers the reply's
     * body, or null when the status is not 200.
     */
    static String post(Context context, int url, Uri.Builder form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(url)).openConnection();
        connection.setReadTimeout(10000 /* milliseconds */);
        connection.setConnectTimeout(15000 /* milliseconds */);
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);

        OutputStream os = connection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(form.build().getEncodedQuery());
        writer.flush();
        writer.close();
        os.close();

        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        try {
            StringBuffer response = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        } finally {
            reader.close();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            JSONObject json = new JSONObject(post(context, url, form()));
            message = json.optString("message", null);
            return json.getBoolean("success");
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "doInBackground: error " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        Toast.makeText(context, message != null ? message : context.getString(R.string.intente_de_nuevo),
                Toast.LENGTH_LONG).show();
    }
}
