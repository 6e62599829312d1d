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
 * Reports a publication left unfinished: the step the sale form reached (session description),
 * the title typed (expiration) and the kind of sale (imageUrl). Once reported, they are cleared, so
 * it is reported once. Nothing shows on screen.
 */
public class TrackPublicacionesTask extends AsyncTask<Void, Void, Boolean> {

    Context context = null;
    AppState session = AppState.getInstance();
    private String step = null;
    private String title = null;
    private String kind = null;

    public TrackPublicacionesTask(Context context) {
        this.context = context;
        this.step = session.getDescription();
        this.title = session.getExpiration();
        this.kind = session.getImageUrl();
    }

    private boolean reportaPublicacion() {
        try {
            URL url = new URL(context.getString(R.string.URL_TRACK_PUBLICACIONES));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("id_user", session.getUserId())
                    .appendQueryParameter("etapa", step)
                    .appendQueryParameter("titulo", title)
                    .appendQueryParameter("tipo", kind);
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
            Log.e("TrackPublicacionesTask", "reportaPublicacion: " + e.getMessage());
        }
        return false;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return reportaPublicacion();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            session.setDescription(null);
            session.setExpiration(null);
            session.setImageUrl(null);
        }
    }

    @Override
    protected void onCancelled() {
    }
}
