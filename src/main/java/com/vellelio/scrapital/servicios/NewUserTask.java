/*
 * Sends the session email to the server in a POST request. It records the boolean "promo_date"
 * from the JSON reply in both AppState and UserPrefs, as the text "true" or "false".
 * doInBackground does all the work through ObtenData, and onPostExecute changes nothing on screen,
 * so callers see only those stored values.
 */
package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.utilidades.UserPrefs;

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

public class NewUserTask extends AsyncTask<Void, Void, Boolean> {
    Context context = null;
    com.vellelio.scrapital.state.AppState session = AppState.getInstance();

    private LinearLayout progress = null;

    public NewUserTask(Context context) {
        this.context = context;
    }

    /**
     * Returns false on a non-200 reply or a body that is not a JSON object, and lets IOException
     * reach doInBackground, which turns it into false. Once a JSON object is parsed, it always
     * returns true.
     */
    private boolean ObtenData() throws IOException {
        try {
            String urlEncodStmts = context.getString(R.string.URL_OBTEN_NUEVO_USUARIO);
            URL url = new URL(urlEncodStmts);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("email", session.getEmail());
            String parametros = builder.build().getEncodedQuery();
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(parametros);
            writer.flush();
            writer.close();
            os.close();

            urlConnection.connect();
            int responseCode=urlConnection.getResponseCode();
            if(responseCode== HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuffer sb = new StringBuffer("");
                String line="";
                while((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();


                JSONObject jsonObj = new JSONObject(sb.toString());
                try {
                    // getBoolean accepts a JSON boolean or the strings "true"/"false" in any
                    // letter case. Any other value, or a missing key, falls to the catch below.
                    Boolean response = jsonObj.getBoolean("promo_date");
                    session.setSubject(String.valueOf(response));
                    UserPrefs.setDatePromo(context, String.valueOf(response));
                }catch (JSONException e){
                    // A missing or non-boolean promo_date is recorded as "false" instead of
                    // failing, so the task still returns true.
                    session.setSubject(String.valueOf(false));
                    UserPrefs.setDatePromo(context, String.valueOf(false));
                }
            }else{
                return false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        // Any exception, including a network IOException, ends the task with false and leaves the
        // stored promo values untouched.
        try {
            if (!ObtenData()) {
                return false;
            }

        } catch (Exception exception) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {

    }

    @Override
    protected void onCancelled() {

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(progress != null)
            progress.setVisibility(View.VISIBLE);
    }
}
