package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a subcategory and either fills the grid with the returned publications or shows the empty
 * view.
 */
public class ProductsBySubcategoryLoader extends AsyncTask<Void, Void, Boolean> {

    Context context = null;
    private String subcategory = null;
    private ProductsBySubcategoryLoader task = null;
    private ArrayList<Publication> items = new ArrayList<Publication>();
    AppState session = AppState.getInstance();

    private GridView grid = null;
    private RelativeLayout emptyView = null;

    public ProductsBySubcategoryLoader(Context context, GridView grid, RelativeLayout emptyView, String subcategory) {
        this.context = context;
        this.grid = grid;
        this.subcategory = subcategory;
        this.emptyView = emptyView;
    }

    private void bindGrid() {
        grid.setAdapter(new ProductoAdapter(context, items, false));
    }

    /**
     * Here the body is a bare JSON array with no success flag. Any HTTP 200 reply that parses as
     * an array returns true, including "[]".
     */
    private boolean loadProducts() throws IOException {
        URL url;
        HttpURLConnection conn;
        String query;
        Uri.Builder builder;
        OutputStream os;
        BufferedWriter writer;
        BufferedReader reader;
        StringBuffer buffer;
        String line;
        JSONArray messages;
        JSONObject publication;

        try {
            url = new URL(context.getString(R.string.URL_PRODUCTOS_POR_SUBCATEGORIA));
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The body is form-encoded, for example "subcategoria=7".
            builder = new Uri.Builder().appendQueryParameter("subcategoria", subcategory);
            query = builder.build().getEncodedQuery();

            os = conn.getOutputStream();
            writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                buffer = new StringBuffer();
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                reader.close();
                // A JSON object or any other non-array body throws JSONException and gives false.
                messages = new JSONArray(buffer.toString());
                for (int i = 0; i < messages.length(); i++) {

                    // Besides the fields the map loader reads, each entry here must also carry
                    // cat_lang, cat_slug, sub_slug and last_bid. Any missing key fails the whole
                    // load.
                    publication = messages.getJSONObject(i);
                    Publication p = new Publication();

                    p.setId(publication.getString("id_publishing"));
                    p.setTitle(publication.getString("title_publishing"));
                    p.setDescription(publication.getString("description_publishing"));
                    p.setImage1(publication.getString("img_publishing1"));
                    p.setImage2(publication.getString("img_publishing2"));
                    p.setImage3(publication.getString("img_publishing3"));
                    p.setImage4(publication.getString("img_publishing4"));
                    p.setCountry(publication.getString("country"));
                    p.setState(publication.getString("state"));
                    p.setPrice(publication.getString("price"));
                    p.setSlug(publication.getString("slug"));
                    p.setDateEnd(publication.getString("date_end"));
                    p.setPublicationType(publication.getString("publication_type"));
                    p.setCategory(publication.getString("cat"));
                    p.setSubcategory(publication.getString("sub"));
                    p.setSign(publication.getString("sign"));
                    p.setCurrency(publication.getString("currency"));
                    p.setUnit(publication.getString("unit"));

                    p.setCategoryLang(publication.getString("cat_lang"));
                    p.setCategorySlug(publication.getString("cat_slug"));
                    p.setSubcategorySlug(publication.getString("sub_slug"));

                    //datos adicionales para la subasta
                    p.setFinishPriceReached(publication.getString("finish_price_reached"));
                    p.setStartOffer(publication.getString("start_offer"));
                    p.setAuctionCurrencySign(publication.getString("acution_currency_sign"));
                    p.setAuctionCurrency(publication.getString("auction_currency"));
                    p.setAuctionUnitName(publication.getString("auction_unit_name"));
                    p.setAuctionUnitShortName(publication.getString("auction_unit_short_name"));
                    p.setDirectSellingPrice(publication.getString("direct_selling_price"));
                    p.setMinOfferAmount(publication.getString("min_offer_mount"));


                    //fechas
                    p.setIsFuture(publication.getString("is_future"));
                    p.setPerformStartDate(publication.getString("perform_start_date"));
                    p.setPerformFinishDate(publication.getString("perform_finish_date"));

                    p.setLastBid(publication.getString("last_bid"));

                    //estado de la publicacion
                    p.setStatus(publication.getString("status"));

                    items.add(p);
                }
                return true;
            } else {
                //POST request not worked
                System.out.println("POST request not worked");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // Any exception, including network IOException, becomes false, which shows the empty view.
        try {
            if (loadProducts()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            //no action
            return false;
        }
    }

    @Override
    protected void onCancelled() {
        task = null;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        showResult(success);
    }

    /**
     * Runs on the UI thread. A failed load and an empty result both show the empty view, so the
     * two look the same to the user.
     */
    protected void showResult(boolean result) {
        task = null;
        if (result) {
            if (items.size() == 0) {
                // INVISIBLE keeps the grid's layout space, so the surrounding layout does not
                // shift.
                grid.setVisibility(View.INVISIBLE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                grid.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.INVISIBLE);

                // Only a non-empty result reaches the session. It is passed there before the
                // adapter is bound with the same list.
                session.setGridProducts(items);
                bindGrid();
            }
        } else {
            grid.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}
