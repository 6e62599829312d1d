/*
 * Fetches the publications of one subcategory from the server in the background and shows them in
 * a GridView, or shows an empty-state view when there are none or the request fails. loadProducts
 * posts the subcategory, parses the reply as a JSON array and turns each element into a
 * Publication in the items list. On the UI thread, showResult switches visibility between the grid
 * and the empty view, stores a non-empty list in the shared AppState and binds a ProductoAdapter.
 * The grid and the empty view are touched only from onPostExecute, so they are only changed on the
 * UI thread.
 */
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

public class ProductsBySubcategoryLoader extends AsyncTask<Void, Void, Boolean> {

    Context context = null;
    private String subcategory = null;
    private ProductsBySubcategoryLoader task = null;
    /**
     * Filled by loadProducts on the worker thread and read by showResult on the UI thread after
     * doInBackground returns. An AsyncTask instance runs once, so this list is built once per
     * loader.
     */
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

    /**
     * Called only when items is non-empty, after the grid has been made visible. It replaces
     * whatever adapter the grid had before.
     */
    private void bindGrid() {
        grid.setAdapter(new ProductoAdapter(context, items, false));
    }

    /**
     * Returns true only for HTTP 200 with a body that parses as a JSON array in which every
     * element has all the keys read below. getString throws for a missing key, so one incomplete
     * element fails the whole load. Network IOExceptions are passed up to doInBackground, while
     * JSON errors are caught here.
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
        JSONArray entries;
        JSONObject entry;

        try {
            url = new URL(context.getString(R.string.URL_PRODUCTOS_POR_SUBCATEGORIA));
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Sends a single form field, subcategoria=<subcategory>, percent-encoded, as the POST
            // body.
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
                // The reply must be a bare array, not an object with a success flag. An empty
                // array [] returns true with no items, which showResult displays as the empty
                // view.
                entries = new JSONArray(buffer.toString());
                // If an element fails to parse partway through, the elements already added stay in
                // items, but the method returns false, so showResult still shows the empty view.
                for (int i = 0; i < entries.length(); i++) {

                    entry = entries.getJSONObject(i);
                    Publication publication = new Publication();

                    publication.setId(entry.getString("id_publishing"));
                    publication.setTitle(entry.getString("title_publishing"));
                    publication.setDescription(entry.getString("description_publishing"));
                    publication.setImage1(entry.getString("img_publishing1"));
                    publication.setImage2(entry.getString("img_publishing2"));
                    publication.setImage3(entry.getString("img_publishing3"));
                    publication.setImage4(entry.getString("img_publishing4"));
                    publication.setCountry(entry.getString("country"));
                    publication.setState(entry.getString("state"));
                    publication.setPrice(entry.getString("price"));
                    publication.setSlug(entry.getString("slug"));
                    publication.setDateEnd(entry.getString("date_end"));
                    publication.setPublicationType(entry.getString("publication_type"));
                    publication.setCategory(entry.getString("cat"));
                    publication.setSubcategory(entry.getString("sub"));
                    publication.setSign(entry.getString("sign"));
                    publication.setCurrency(entry.getString("currency"));
                    publication.setUnit(entry.getString("unit"));

                    publication.setCategoryLang(entry.getString("cat_lang"));
                    publication.setCategorySlug(entry.getString("cat_slug"));
                    publication.setSubcategorySlug(entry.getString("sub_slug"));

                    //datos adicionales para la subasta
                    publication.setFinishPriceReached(entry.getString("finish_price_reached"));
                    publication.setStartOffer(entry.getString("start_offer"));
                    publication.setAuctionCurrencySign(entry.getString("acution_currency_sign"));
                    publication.setAuctionCurrency(entry.getString("auction_currency"));
                    publication.setAuctionUnitName(entry.getString("auction_unit_name"));
                    publication.setAuctionUnitShortName(entry.getString("auction_unit_short_name"));
                    publication.setDirectSellingPrice(entry.getString("direct_selling_price"));
                    publication.setMinOfferAmount(entry.getString("min_offer_mount"));


                    //fechas
                    publication.setIsFuture(entry.getString("is_future"));
                    publication.setPerformStartDate(entry.getString("perform_start_date"));
                    publication.setPerformFinishDate(entry.getString("perform_finish_date"));

                    publication.setLastBid(entry.getString("last_bid"));

                    //estado de la publicacion
                    publication.setStatus(entry.getString("status"));

                    items.add(publication);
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

        // An IOException from loadProducts and any runtime exception end here as false, which
        // leads to the empty view.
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
     * A false result and an empty list end in the same state: the grid is hidden and the empty
     * view is shown. INVISIBLE keeps the grid's layout space rather than removing it.
     */
    protected void showResult(boolean result) {
        task = null;
        if (result) {
            if (items.size() == 0) {
                grid.setVisibility(View.INVISIBLE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                grid.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.INVISIBLE);

                // AppState is updated only on a non-empty success. Failures and empty results
                // leave its previous grid products in place.
                session.setGridProducts(items);
                bindGrid();
            }
        } else {
            grid.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}
