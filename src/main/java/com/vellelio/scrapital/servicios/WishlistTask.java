/*
 * Loads the signed-in user's wishlist with a POST request, then either shows it in a grid or, when
 * no grid is given, only stores it in AppState. ObtenData runs in doInBackground, sending the user
 * id and a language name and parsing the "wishlist" array into Publication objects. With a grid,
 * onPostExecute reverses a non-empty list, stores it and binds a ProductoAdapter. An optional
 * progress layout is shown in onPreExecute and hidden again at the end of onPostExecute, whether
 * the request succeeded or not.
 */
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

public class WishlistTask extends AsyncTask<Void, Void, Boolean> {
    Context context = null;
    private WishlistTask wishlistTask = null;
    /**
     * Filled in the background and read on the UI thread afterwards. One execution per instance
     * keeps it to a single response.
     */
    private ArrayList<Publication> wishlist = new ArrayList<>();
    AppState session = AppState.getInstance();

    private GridView gridWishlist = null;
    private RelativeLayout emptyView = null;
    private LinearLayout progress = null;

    /**
     * grid and empty may be null, which leaves the list stored in the session only. progressView
     * may be null as well.
     */
    public WishlistTask(Context context, GridView grid, RelativeLayout empty, LinearLayout progressView) {
        this.context = context;
        gridWishlist = grid;
        emptyView = empty;
        progress = progressView;
    }

    private void mostrarFavoritos() {
        gridWishlist.setAdapter(new ProductoAdapter(context, wishlist, true));
    }

    /**
     * Returns true only on HTTP 200 with a "wishlist" array whose entries carry all fifteen keys
     * read below; otherwise it returns false. An IOException surfaces in doInBackground and also
     * becomes false.
     */
    private boolean ObtenData() throws IOException {
        try {
            URL url = new URL(context.getString(R.string.URL_OBTEN_FAVORITOS_USUARIO));
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

            // Exceeding 15 s to connect or 10 s per read raises an IOException, which ends the
            // task with false.
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            //Definimos variables a pasar por metodo POST
            String idioma =  "spanish";
            // Read once into a local. "en_US" selects "english" and any other value selects
            // "spanish", while a null locale throws and ends the task with false.
            String locale = session.getLocale();
            switch (locale){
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

            // Produces a body such as "id_user=42&idioma=english", percent-encoded by Uri.Builder.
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
                // A missing "wishlist" key or any missing field throws JSONException and discards
                // the whole response.
                JSONArray wishlistJson = jsonObj.getJSONArray("wishlist");
                int iterador;

                for(iterador=0; iterador < wishlistJson.length(); iterador++)
                {
                    JSONObject item = wishlistJson.getJSONObject(iterador);
                    Publication publication = new Publication();
                    publication.setTitlePublishing(item.getString("title_publishing"));
                    publication.setDescriptionPublishing(item.getString("description_publishing"));
                    publication.setImgPublishing1(item.getString("img_publishing1"));
                    publication.setImgPublishing2(item.getString("img_publishing2"));
                    publication.setImgPublishing3(item.getString("img_publishing3"));
                    publication.setImgPublishing4(item.getString("img_publishing4"));
                    publication.setPrice(item.getString("price"));
                    publication.setCurrency(item.getString("currency") );
                    publication.setSign(item.getString("sign"));
                    publication.setUnit(item.getString("unit"));
                    publication.setPublicationType(item.getString("publication_type"));
                    publication.setDateEnd(item.getString("date_end"));
                    publication.setIdPublishing(item.getString("id_publishing"));
                    publication.setSlug(item.getString("slug"));
                    publication.setStatus(item.getString("status"));
                    wishlist.add(publication);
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
        // Any exception from ObtenData becomes false, which shows the retry toast and still hides
        // the progress layout.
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
            if(this.gridWishlist != null) {
                if (this.emptyView != null) {
                    // An empty list only switches visibility; the session wishlist is not replaced
                    // in this branch.
                    if( wishlist.size() == 0 ){
                        this.gridWishlist.setVisibility(View.INVISIBLE);
                        emptyView.setVisibility(View.VISIBLE);
                    }else{
                        // Reverses the server order before storing and binding, so AppState and
                        // the grid both receive the reversed list. For example, [A, B, C] becomes
                        // [C, B, A].
                        Collections.reverse(wishlist);
                        this.gridWishlist.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.INVISIBLE);
                        session.setWishlist(wishlist);//Apartar los articulos en sesion//
                        mostrarFavoritos();
                    }
                }
            }else{
                // Without a grid, the list goes to AppState in server order, even when it is
                // empty.
                session.setWishlist(wishlist);//Apartar los articulos en sesion//
            }
        } else {
            Toast.makeText(this.context,this.context.getString(R.string.intente_de_nuevo), Toast.LENGTH_LONG).show();
        }

        // Placed after both branches, so a completed task hides the progress layout on success and
        // on failure alike.
        if(progress != null)
            progress.setVisibility(View.GONE);
    }

    @Override
    protected void onCancelled() {
        wishlistTask = null;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the progress layout is visible for the
        // whole request.
        super.onPreExecute();
        if(progress != null)
            progress.setVisibility(View.VISIBLE);
    }
}
