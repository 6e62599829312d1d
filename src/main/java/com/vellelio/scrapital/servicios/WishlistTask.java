package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.adapters.ProductoAdapter;
import com.vellelio.scrapital.model.Publication;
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
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs the user id and language and parses the "wishlist" array. It shows the list in the grid
 * and stores it in the session. The progress view is shown before the request and hidden after it
 * on both success and failure.
 */
public class WishlistTask extends AsyncTask<Void, Void, Boolean> {
    Context context = null;
    private WishlistTask wishlistTask = null;
    private ArrayList<Publication> wishlist = new ArrayList<>();
    com.vellelio.scrapital.state.AppState session = AppState.getInstance();

    private GridView gridWishlist = null;
    private RelativeLayout emptyView = null;
    private LinearLayout progress = null;

    /**
     * grid and empty may be null, which leaves the list stored in the session only. progress_hook
     * may be null as well.
     */
    public WishlistTask(Context context, GridView wishlist, RelativeLayout empty, LinearLayout progress_hook) {
        this.context = context;
        gridWishlist = wishlist;
        emptyView = empty;
        progress = progress_hook;
    }

    private void mostrarFavoritos() {
        gridWishlist.setAdapter(new ProductoAdapter(context, wishlist, true));
    }

    /**
     * Returns false on a non-200 reply, a missing "wishlist" array, or any entry lacking one of
     * its fifteen keys. IOException propagates to doInBackground.
     */
    private boolean ObtenData() throws IOException {
        try {
            String urlEncodStmts = context.getString(R.string.URL_OBTEN_FAVORITOS_USUARIO);
            URL url = new URL(urlEncodStmts);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            //Definimos variables a pasar por metodo POST
            String idioma =  "spanish";
            String mkt = session.getLocale();
            // Only "en_US" yields "english"; every other locale sends "spanish". A null locale
            // throws and ends as failure.
            switch (mkt){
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
            if(responseCode== HttpURLConnection.HTTP_OK){
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuffer sb = new StringBuffer("");
                String line="";
                while((line = in.readLine()) != null) {
                    sb.append(line);
                }

                in.close();
                JSONObject jsonObj = new JSONObject(sb.toString());
                JSONArray areasJson = jsonObj.getJSONArray("wishlist");
                int iterador;

                for(iterador=0; iterador < areasJson.length(); iterador++)
                {
                    JSONObject c = areasJson.getJSONObject(iterador);
                    Publication result = new Publication();
                    result.setTitlePublishing(c.getString("title_publishing"));
                    result.setDescriptionPublishing(c.getString("description_publishing"));
                    result.setImgPublishing1(c.getString("img_publishing1"));
                    result.setImgPublishing2(c.getString("img_publishing2"));
                    result.setImgPublishing3(c.getString("img_publishing3"));
                    result.setImgPublishing4(c.getString("img_publishing4"));
                    result.setPrice(c.getString("price"));
                    result.setCurrency(c.getString("currency") );
                    result.setSign(c.getString("sign"));
                    result.setUnit(c.getString("unit"));
                    result.setPublicationType(c.getString("publication_type"));
                    result.setDateEnd(c.getString("date_end"));
                    result.setIdPublishing(c.getString("id_publishing"));
                    result.setSlug(c.getString("slug"));
                    result.setStatus(c.getString("status"));
                    wishlist.add(result);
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
        wishlistTask = null;

        if (success) {
            // Without a grid the list goes to the session in response order, not reversed. A grid
            // with a null emptyView updates neither the views nor the session.
            if(this.gridWishlist != null) {
                if (this.emptyView != null) {
                    // With an empty wishlist the session results are left as they were.
                    if( wishlist.size() == 0 ){
                        this.gridWishlist.setVisibility(View.INVISIBLE);
                        emptyView.setVisibility(View.VISIBLE);
                    }else{
                        // Reversed in place so the last item of the response shows first, for
                        // example [a, b, c] becomes [c, b, a]. The session receives the same
                        // reversed order.
                        java.util.Collections.reverse(wishlist);
                        this.gridWishlist.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.INVISIBLE);
                        session.setWishlist(wishlist);//Apartar los articulos en sesion//
                        mostrarFavoritos();
                    }
                }
            }else{
                session.setWishlist(wishlist);//Apartar los articulos en sesion//
            }
        } else {
            Toast.makeText(this.context,this.context.getString(R.string.intente_de_nuevo), Toast.LENGTH_LONG).show();
        }

        if(progress != null)
            progress.setVisibility(View.GONE);
    }

    @Override
    protected void onCancelled() {
        wishlistTask = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground starts, so the progress view appears before
        // the network call.
        if(progress != null)
            progress.setVisibility(View.VISIBLE);
    }
}
