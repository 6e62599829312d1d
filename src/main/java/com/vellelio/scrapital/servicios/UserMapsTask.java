/*
 * Loads the maps available to the current user, or the general map list when the session is in
 * guest mode, on a background thread, then fills a Spinner with their names and passes the list to
 * a callback. fetchUserMaps chooses the endpoint, request body and reply array by the guest flag
 * and runs inside doInBackground. onPostExecute fills the spinner through populateSpinner and
 * notifies the listener, or shows a retry toast on failure.
 */
package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.listeners.ResultCallback;
import com.vellelio.scrapital.model.PurchasableMap;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMapsTask extends AsyncTask<Void, Integer, Boolean> {
    Context context = null;

    private UserMapsTask currentTask = null;
    /**
     * Filled by fetchUserMaps on the worker thread; the spinner entries are built from it in
     * order, so spinner position i is userMaps.get(i).
     */
    private ArrayList<PurchasableMap> userMaps = new ArrayList<PurchasableMap>();

    AppState session = AppState.getInstance();
    private Spinner spinner = null;
    private ResultCallback listener;

    public UserMapsTask(Context context, Spinner spinner, ResultCallback listener) {
        this.context = context;
        this.spinner = spinner;
        this.listener = listener;
    }

    /**
     * Builds the spinner entries from each map's translated name in list order, with the
     * application context for the adapter.
     */
    private void populateSpinner() {
        try {
            List<String> spinnerArray =  new ArrayList<String>();

            for(PurchasableMap map: userMaps) {
                spinnerArray.add(map.getTranslatedName());
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context.getApplicationContext(), R.layout.spinner_item, spinnerArray);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

            this.spinner.setAdapter(adapter);

        } catch (Exception e) {
            Log.e("ObtenMapasUsuarioTask", "poblarGrid: " + e.getMessage());
        }
    }

    /**
     * Same mapping as in MapsListTask: es_MX gives spanish, en_US gives english, any other locale
     * gives spanish.
     */
    private String languageParam(){
        String language;

        switch(session.getLocale()){
            case "es_MX": language = "spanish";   break;
            case "en_US": language = "english";   break;
            default:      language = "spanish";   break;
        }
        return language;
    }

    private boolean fetchUserMaps() throws IOException {
        try{
            URL url;

            // The guest flag is a string compared with "true"; any other value, such as "false",
            // takes the user endpoint, and a null flag throws, which doInBackground turns into
            // false.
            if (!session.getGuestMode().equals("true")) {
                url = new URL(context.getString(R.string.URL_OBTEN_MAPAS_USUARIO));
            } else{
                url = new URL(context.getString(R.string.URL_OBTEN_MAPAS));
            }

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");

            conn.setDoInput(true);
            conn.setDoOutput(true);

            String language = languageParam();

            Uri.Builder builder;

            if (!session.getGuestMode().equals("true")) {
                // Signed-in users also send their id, giving for example
                // idioma=spanish&id_user=42, while guests send only the language.
                builder = new Uri.Builder()
                        .appendQueryParameter("idioma", language)
                        .appendQueryParameter("id_user", session.getUserId());
            } else{
                builder = new Uri.Builder()
                        .appendQueryParameter("idioma", language);
            }

            String query = builder.build().getEncodedQuery();

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            conn.connect();

            int responseCode = conn.getResponseCode();
            // Only a 200 reply is parsed; any other status returns false and onPostExecute shows
            // the retry toast.
            if(responseCode == HttpURLConnection.HTTP_OK){
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer sb = new StringBuffer();

                String line = null;
                // Read Server Response
                while((line = br.readLine()) != null) {
                    // Append server response in string
                    sb.append(line);
                }

                br.close();

                JSONObject json = new JSONObject(sb.toString());
                JSONArray maps;
                //si la cuenta no es invitado, obtenemos el array messages, de lo contrario el array maps
                if(!session.getGuestMode().equals("true")) {
                    maps = json.getJSONArray("messages");
                }else{
                    maps = json.getJSONArray("maps");
                }

                // A missing key in any item aborts with JSONException, leaving earlier maps in the
                // list but returning false.
                for (int i = 0; i < maps.length(); i++) {
                    JSONObject mapJson = maps.getJSONObject(i);

                    // Only id_map and translation_name are read, so the other PurchasableMap fields
                    // stay unset.
                    PurchasableMap map = new PurchasableMap();
                    map.setId(mapJson.getString("id_map"));
                    map.setTranslatedName(mapJson.getString("translation_name"));

                    userMaps.add(map);
                }
                return true;

            }else{
                System.out.println("POST request not worked");
            }
        }catch(JSONException jsonException){
            jsonException.printStackTrace();
        }

        return false;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try{
            if (!fetchUserMaps()) {
                return false;
            }

        }catch (Exception e){
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean sucessfulFetch) {
        currentTask = null;

        if (sucessfulFetch) {

            if (spinner != null) {
                if (userMaps.size() != 0) {
                    populateSpinner();
                }
            }
            listener.onMapsResult(true, userMaps);

        } else {
            Toast.makeText(context, context.getString(R.string.intente_de_nuevo),Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCancelled() {
        currentTask = null;
    }
}
