/*
 * Fetches the signed-in user's credit history with a POST request and shows it in a grid, or an
 * empty-state layout when there are no entries. doInBackground runs ObtenData off the UI thread.
 * ObtenData sends the user id and a language name, parses the "history" array into historyEntries
 * and reports success. onPostExecute then updates the views on the UI thread. Unlike the
 * purchases, sales and wishlist tasks, entries are shown in server order and nothing is stored in
 * AppState.
 */
package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.adapters.CreditHistoryAdapter;
import com.vellelio.scrapital.model.CreditMovement;
import com.vellelio.scrapital.state.AppState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistorialCreditosTask extends AsyncTask<Void, Void, Boolean> {
    Context context = null;
    private HistorialCreditosTask historialCreditosTask = null;
    /**
     * Filled in the background and read in onPostExecute. A task instance runs once, so entries
     * from separate requests never mix.
     */
    private ArrayList<CreditMovement> historyEntries = new ArrayList<>();
    AppState session = AppState.getInstance();

    private GridView historyGrid = null;
    private RelativeLayout emptyView = null;

    public HistorialCreditosTask(Context context, GridView grid, RelativeLayout empty) {
        this.context = context;
        historyGrid = grid;
        emptyView = empty;
    }

    private void mostrarHistorialCreditos() {
        historyGrid.setAdapter(new CreditHistoryAdapter(context, historyEntries));
    }

    /**
     * Returns true only on HTTP 200 with a parsable "history" array whose entries all contain the
     * nine keys read below. A non-200 reply or a JSONException yields false. An IOException goes
     * up to doInBackground, which also yields false. An empty array still succeeds and leads to
     * the empty view.
     */
    private boolean ObtenData() throws IOException {
        try {
            URL url = new URL(context.getString(R.string.URL_OBTEN_HISTORIAL_CREDITOS));
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

            // A connect taking over 15 s or a read over 10 s raises an IOException and ends the
            // task with false.
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            //Definimos variables a pasar por metodo POST
            String idioma =  "spanish";
            // "en_US" maps to "english"; every other locale, including "es_MX", falls back to
            // "spanish". A null locale throws and is reported as false.
            switch (session.getLocale()){
                case "es_MX":
                    idioma =  "spanish";
                    break;
                case "en_US":
                    idioma =  "english";
                    break;
                default:
                    idioma =  "spanish";
                    break;
            }

            // Produces a body such as "id_user=42&idioma=spanish", percent-encoded by Uri.Builder.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("id_user", session.getUserId())
                    .appendQueryParameter("idioma", idioma);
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
            if(responseCode == HttpURLConnection.HTTP_OK){
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuffer sb = new StringBuffer("");
                String line="";
                while((line = in.readLine()) != null) {
                    sb.append(line);
                }

                in.close();
                JSONObject jsonObj = new JSONObject(sb.toString());
                // A missing "history" key or a missing field in any entry throws JSONException, so
                // no partial list is ever shown.
                JSONArray historyJson = jsonObj.getJSONArray("history");


                int iterador;
                for(iterador = 0; iterador < historyJson.length(); iterador++)
                {
                    JSONObject item = historyJson.getJSONObject(iterador);

                    CreditMovement entry = new CreditMovement();
                    entry.setIdHistory(item.getString("id_history"));
                    entry.setIdUser(item.getString("id_user"));
                    entry.setOperationDate(item.getString("operation_date"));
                    // credits is kept as the server's string. No number parsing happens here, so
                    // any format the server sends is accepted.
                    entry.setCredits(item.getString("credits"));
                    entry.setTitlePublishing(item.getString("title_publishing"));
                    entry.setIdPublishing(item.getString("id_publishing"));
                    entry.setAddonName(item.getString("addon_name"));
                    entry.setLanguage(item.getString("language"));
                    entry.setOperationName(item.getString("operation_name"));
                    historyEntries.add(entry);
                }
            }else{
                System.out.println("POST request not worked");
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
        // Any exception from ObtenData, checked or not, becomes false and leads to the retry
        // toast.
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
        historialCreditosTask = null;

        if (success) {
            if(historyGrid != null) {
                // Needs emptyView whenever historyGrid is given, since both branches change its
                // visibility.
                if( historyEntries.size() == 0 ){
                    historyGrid.setVisibility(View.INVISIBLE);
                    emptyView.setVisibility(View.VISIBLE);
                }else{
                    historyGrid.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.INVISIBLE);
                    mostrarHistorialCreditos();
                }
            }
        } else {
            Toast.makeText(this.context,this.context.getString(R.string.intente_de_nuevo), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCancelled() {
        historialCreditosTask = null;
    }
}
