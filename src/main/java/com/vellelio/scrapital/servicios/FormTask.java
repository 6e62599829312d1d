package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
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

/**
 * What the form-POST tasks share: one form-encoded POST to a URL_* string (15 s connect, 10 s
 * read) answered by {"success":bool,"message":"..."}. By default the server's message, or the
 * retry text when there is none, is shown in a toast.
 */
public abstract class FormTask extends AsyncTask<Void, Void, Boolean> {

    Context context = null;
    AppState session = AppState.getInstance();
    private int url;
    protected String message = null;

    protected FormTask(Context context, int url) {
        this.context = context;
        this.url = url;
    }

    /** The form fields to send. */
    protected abstract Uri.Builder form();

    /** Reads what a successful answer carries. Runs on the background thread. */
    protected void read(JSONObject answer) throws JSONException {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Any exception, including a timeout or a body that is not JSON, counts as a failure.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(url)).openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(form().build().getEncodedQuery());
            writer.flush();
            writer.close();
            os.close();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            reader.close();

            JSONObject answer = new JSONObject(buffer.toString());
            message = answer.optString("message", null);
            if (!answer.getBoolean("success")) {
                return false;
            }
            read(answer);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        Toast.makeText(context, message != null ? message : context.getString(R.string.intente_de_nuevo), Toast.LENGTH_LONG).show();
    }
}
