/*
 * Loads the publications tied to one map id, in the user's language, and hands them to a
 * ResultCallback on the UI thread. loadMapPublications posts the language and the map id, expects
 * a JSON object with a "success" flag and a "messages" array, and converts each array element,
 * including its latitude and longitude, into a Publication. doInBackground folds every failure
 * into false. showResult then either calls the listener with the list or shows a retry toast. A
 * successful reply with no publications produces neither a callback nor a toast.
 */
package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.listeners.ResultCallback;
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

public class PublicationsMapLoader extends AsyncTask<Void, Void, Boolean> {

    Context context = null;
    private String mapId = null;
    private ResultCallback listener = null;
    /**
     * Written on the worker thread and read in showResult after the task finishes. It is passed to
     * the listener only when it is non-empty.
     */
    private ArrayList<Publication> publications = new ArrayList<Publication>();
    AppState session = AppState.getInstance();

    public PublicationsMapLoader(Context context, String mapId, ResultCallback listener) {
        this.context = context;
        this.mapId = mapId;
        this.listener = listener;
    }

    /**
     * Returns true only for HTTP 200 with a JSON object whose success is true and whose "messages"
     * array has all the keys read below in every element. A success of false returns false without
     * reading messages. A non-200 status, a JSON error or a missing key fall through to the final
     * false, and IOExceptions propagate to doInBackground.
     */
    private boolean loadMapPublications() throws IOException {
        URL url;
        HttpURLConnection conn;
        String query;
        Uri.Builder builder;
        OutputStream os;
        BufferedWriter writer;
        BufferedReader reader;
        StringBuffer buffer;
        String line;
        JSONObject answer;
        JSONArray entries;
        JSONObject entry;

        try {
            url = new URL(context.getString(R.string.URL_OBTEN_PUBLICACIONES_MAPA));
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // A runtime exception from getLanguage, such as a switch on a null locale, is not a
            // JSONException, so it skips the catch below and ends as false in doInBackground.
            String language = getLanguage();

            // The body is idioma=<language>&id_mapa=<mapId>, percent-encoded.
            builder = new Uri.Builder().appendQueryParameter("idioma", language).appendQueryParameter("id_mapa", mapId);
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
                answer = new JSONObject(buffer.toString());

                // getBoolean also accepts the strings "true" and "false". A missing key throws
                // JSONException, and the method then returns false.
                Boolean result = answer.getBoolean("success");
                if (result) {

                    entries = answer.getJSONArray("messages");
                    // If an element fails, the partly filled list stays in publications, but the
                    // return value is false, so showResult does not pass it on.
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

                        // Coordinates are kept as the strings the server sent; no numeric parsing
                        // happens here.
                        publication.setLatitude(entry.getString("latitude"));
                        publication.setLongitude(entry.getString("longitude"));

                        //estado de la publicacion
                        publication.setStatus(entry.getString("status"));

                        publications.add(publication);
                    }

                    return true;
                } else {
                    return false;
                }
            } else {
                //POST request not worked
                System.out.println("POST request not worked");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Maps the stored locale code to the language name sent to the server: es_MX gives spanish and
     * en_US gives english. Any other code, for example fr_FR, falls back to spanish.
     */
    private String getLanguage() {
        String language;
        switch (session.getLocale()) {
            case "es_MX":
                language = "spanish";
                break;
            case "en_US":
                language = "english";
                break;
            default:
                language = "spanish";
        }
        return language;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // IOExceptions from the request and runtime exceptions become false, which leads to the
        // retry toast.
        try {
            if (loadMapPublications()) {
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
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        showResult(success);
    }

    /**
     * result is false for network, HTTP, JSON and success=false failures alike, so the toast shows
     * the same text for all of them.
     */
    protected void showResult(boolean result) {

        if (result) {
            if (publications.size() != 0) {
                // Both flags are fixed to true here, and the list passed is this task's own field.
                listener.onPublicationListResult(true, true, publications);
            }

        } else {
            Toast.makeText(context, context.getString(R.string.intente_de_nuevo), Toast.LENGTH_LONG).show();
        }
    }
}
