/*
 * Downloads the list of purchasable maps for the session language on a background thread, then
 * either shows them in a GridView whose items open a detail screen on tap, or hands them to a
 * callback when no grid was given. languageParam picks the language word sent, and fetchMaps posts
 * it and parses the maps reply inside doInBackground. onPostExecute then chooses between
 * populateGrid, the listener and an error toast.
 */
package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.vellelio.scrapital.CompraMapaDetalle;
import com.vellelio.scrapital.R;
import com.vellelio.scrapital.adapters.MapGridAdapter;
import com.vellelio.scrapital.listeners.ResultCallback;
import com.vellelio.scrapital.model.PurchasableMap;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.utilidades.NetworkUtils;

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

public class MapsListTask extends AsyncTask<Void, Integer, Boolean> {
    Context context = null;

    private MapsListTask currentTask = null;
    /**
     * Filled on the worker thread by fetchMaps and then shared by the grid adapter and the click
     * handler, so a grid position indexes straight into this list.
     */
    private ArrayList<PurchasableMap> maps = new ArrayList<PurchasableMap>();

    AppState session = AppState.getInstance();
    private GridView gridView = null;

    ResultCallback listener = null;

    public MapsListTask(Context context, GridView gridView, ResultCallback listener) {
        this.context = context;
        this.gridView = gridView;
        this.listener = listener;
    }

    /**
     * Binds an adapter over the same maps list and sets the click handler, so the item at a tapped
     * position is the map at that index.
     */
    private void populateGrid() {
        try {
            MapGridAdapter adapter = new MapGridAdapter(context, maps);
            gridView.setAdapter(adapter);

            // inserta un escuchador para el click sobre un item en el grid
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    try {
                        if (NetworkUtils.isOnline(context)) {
                            Intent compraMapaDetalle = new Intent(context, CompraMapaDetalle.class);
                            // The chosen map is stored in the session before the activity is
                            // started, so it is already set when the detail screen opens.
                            session.setSelectedMap(maps.get(position));
                            context.startActivity(compraMapaDetalle);
                        } else {
                            NetworkUtils.showNetworkError(context);
                        }
                    } catch (Exception e) {
                        // Any error from a tap is printed and swallowed, so a failing tap does
                        // nothing visible.
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            Log.e("ObtenListaMapasTask", "poblarGrid: " + e.getMessage());
        }
    }

    /**
     * Maps the session locale to the server's language word: es_MX gives spanish, en_US gives
     * english, and any other locale, such as fr_FR, falls back to spanish. A null locale throws
     * from the string switch.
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

    private boolean fetchMaps() throws IOException {
        try{
            URL url = new URL(context.getString(R.string.URL_OBTEN_MAPAS));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");

            conn.setDoInput(true);
            conn.setDoOutput(true);

            String language = languageParam();

            // Builds a form-encoded body of one pair, for example idioma=english for the en_US
            // locale.
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("idioma",language);
            String query = builder.build().getEncodedQuery();

            // Getting the output stream already opens the connection, so the later connect call
            // has no further effect.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            conn.connect();

            int HttpResult = conn.getResponseCode();
            if(HttpResult == HttpURLConnection.HTTP_OK){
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
                // A missing maps key, or a missing field in any item, throws JSONException and the
                // method returns false; maps added before that item stay in the list.
                JSONArray jsonArray = json.getJSONArray("maps");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);

                    PurchasableMap map = new PurchasableMap();
                    map.setId(item.getString("id_map"));
                    map.setTranslatedName(item.getString("translation_name"));
                    map.setDescription(item.getString("translation_description"));
                    map.setImage(item.getString("image"));
                    map.setPrice(item.getString("credits"));

                    maps.add(map);
                }
                return true;

            } else{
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
            if (!fetchMaps()) {
                return false;
            }

        }catch (Exception e){
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean successfulFetch) {
        currentTask = null;

        if (successfulFetch) {
            if (gridView != null) {
                if(maps.size()!=0){
                    populateGrid();
                }
            }else if(listener != null){
                listener.onMapsResult(true,maps);
            }
        } else {
            Toast.makeText(context, context.getString(R.string.intente_de_nuevo),Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCancelled() {
        currentTask = null;
    }
}
