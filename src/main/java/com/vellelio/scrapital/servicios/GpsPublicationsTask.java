/*
 * Posts the route purchases held in the shared AppState session as a JSON array to the GPS
 * publications endpoint on a background thread, parses the residential and industrial publications
 * in the reply into one list, and hands that list to the callback on the UI thread. onPreExecute
 * and buildRequestJson both sort purchase ids into auctionIds and simpleIds. fetchPublications
 * builds the body and performs the request inside doInBackground, and onPostExecute reports only a
 * successful fetch. As an AsyncTask an instance can be executed once, so its lists hold the
 * results of that single run.
 */
package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.listeners.ResultCallback;
import com.vellelio.scrapital.model.Publication;
import com.vellelio.scrapital.state.AppState;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpsPublicationsTask extends AsyncTask<Void, Integer, Boolean> {
    Context context = null;

    private GpsPublicationsTask currentTask = null;
    /**
     * Filled by fetchPublications on the worker thread and read by onPostExecute on the UI thread;
     * residential items come first, then industrial ones.
     */
    private ArrayList<Publication> publications = new ArrayList<Publication>();

    AppState session = AppState.getInstance();
    GpsPublicationsTask task = null;
    /**
     * Appended to first from onPreExecute and then from buildRequestJson during the same run.
     */
    ArrayList<String> auctionIds = new ArrayList<String>();
    ArrayList<String> simpleIds = new ArrayList<String>();
    /**
     * Called only from onPostExecute and only on success; it is not null-checked, so the caller
     * must supply one.
     */
    ResultCallback listener = null;

    public GpsPublicationsTask(Context context, ResultCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Returns true when the server answers 200 with success true and at least one of the
     * pubResidencial or pubIndustrial arrays parses to its end; every other outcome returns false.
     * JSON errors are caught here, while IOException from the connection propagates to
     * doInBackground, which also turns it into false. For example, a reply whose pubResidencial
     * parses fully but which lacks pubIndustrial yields true with only residential items in
     * publications.
     */
    private boolean fetchPublications() throws IOException {
        try {
            JSONObject jsonObject = null;
            URL url = new URL(context.getString(R.string.URL_GET_GPS_PUBLICACIONES));

            String message;
            // The body is the whole purchase array from buildRequestJson, so building the request
            // is also what sorts the ids into auctionIds and simpleIds.
            message = buildRequestJson().toString();
            Log.e("getGPSPubTask","obtenGPS: message" + message);

            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // Reads time out after 10 s and connecting after 15 s; either raises an IOException
            // that ends the fetch as false.
            con.setReadTimeout(10000);
            con.setConnectTimeout(15000);
            con.setRequestMethod("POST");

            con.setDoInput(true);
            con.setDoOutput(true);
            // Declares the exact body size so the body is streamed without buffering; the length
            // comes from getBytes() with the same default charset as the write below, so declared
            // and written byte counts agree.
            con.setFixedLengthStreamingMode(message.getBytes().length);

            con.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            con.setRequestProperty("X-Requested-With", "XMLHttpRequest");

            // Send the POST message
            con.connect();
            OutputStream os = new BufferedOutputStream(con.getOutputStream());
            os.write(message.getBytes());
            os.flush();

            // getResponseCode completes the exchange; any status other than 200 skips parsing and
            // falls through to return false.
            int HttpResult = con.getResponseCode();
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuffer sb = new StringBuffer();

                String line = null;
                // Read Server Response
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                br.close();

                jsonObject = new JSONObject(sb.toString());

                // getBoolean throws if success is missing, which lands in the outer catch and
                // makes the method return false.
                Boolean outcome = jsonObject.getBoolean("success");

                // Checks the success of the request
                if (outcome) {
                    boolean residencialResult;
                    boolean industrialResult;

                    //retrieve residential publications
                    try {
                        // A missing pubResidencial key, or a missing key in any item, throws
                        // JSONException; the catch then marks this category failed, but
                        // publications added before the failing item stay in the list.
                        JSONArray jsonArray = jsonObject.getJSONArray("pubResidencial");

                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject item = jsonArray.getJSONObject(i);

                                Publication publication = new Publication();
                                publication.setId(item.getString("id_publishing"));
                                publication.setTitle(item.getString("title_publishing"));
                                publication.setDescription(item.getString("description_publishing"));
                                publication.setImage1(item.getString("img_publishing1"));
                                publication.setImage2(item.getString("img_publishing2"));
                                publication.setImage3(item.getString("img_publishing3"));
                                publication.setImage4(item.getString("img_publishing4"));
                                publication.setCountry(item.getString("country"));
                                publication.setState(item.getString("state"));
                                publication.setPrice(item.getString("price"));
                                publication.setSlug(item.getString("slug"));
                                publication.setEndDate(item.getString("date_end"));
                                publication.setPublicationType(item.getString("publication_type"));
                                publication.setCategory(item.getString("cat"));
                                publication.setSubcategory(item.getString("sub"));
                                publication.setSign(item.getString("sign"));
                                publication.setCurrency(item.getString("currency"));
                                publication.setUnit(item.getString("unit"));

                                //auction fields
                                publication.setFinishPriceReached(item.getString("finish_price_reached"));
                                publication.setStartOffer(item.getString("start_offer"));
                                publication.setAuctionCurrencySign(item.getString("acution_currency_sign"));
                                publication.setAuctionCurrency(item.getString("auction_currency"));
                                publication.setAuctionUnitName(item.getString("auction_unit_name"));
                                publication.setAuctionUnitShortName(item.getString("auction_unit_short_name"));
                                publication.setDirectSellingPrice(item.getString("direct_selling_price"));
                                publication.setMinOfferAmount(item.getString("min_offer_mount"));

                                //future fields
                                publication.setFuture(item.getString("is_future"));
                                publication.setPerformStartDate(item.getString("perform_start_date"));
                                publication.setPerformFinishDate(item.getString("perform_finish_date"));

                                publication.setLatitude(item.getString("latitude"));
                                publication.setLongitude(item.getString("longitude"));
                                publication.setStatus(item.getString("status"));

                                publications.add(publication);
                            }
                            residencialResult = true;
                        } else {
                            residencialResult = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        residencialResult = false;
                    }

                    // Parsed independently of the residential block, so a failure there does not
                    // stop industrial items from being appended after whatever residential items
                    // were added.
                    try {
                        JSONArray jsonArray = jsonObject.getJSONArray("pubIndustrial");

                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject item = jsonArray.getJSONObject(i);

                                // Industrial items take category and subcategory from id_category
                                // and id_subcategory, and fill city, quantity, minimum purchase,
                                // date and start date fields that residential items leave unset.
                                Publication publication = new Publication();
                                publication.setId(item.getString("id_publishing"));
                                publication.setCategory(item.getString("id_category"));
                                publication.setSubcategory(item.getString("id_subcategory"));
                                publication.setTitle(item.getString("title_publishing"));
                                publication.setDescription(item.getString("description_publishing"));
                                publication.setImage1(item.getString("img_publishing1"));
                                publication.setImage2(item.getString("img_publishing2"));
                                publication.setImage3(item.getString("img_publishing3"));
                                publication.setImage4(item.getString("img_publishing4"));
                                publication.setLatitude(item.getString("latitude"));
                                publication.setLongitude(item.getString("longitude"));
                                publication.setCountry(item.getString("country"));
                                publication.setState(item.getString("state"));
                                publication.setCity(item.getString("city"));
                                publication.setPrice(item.getString("price"));
                                publication.setQuantityAvailable(item.getString("quantity_available"));
                                publication.setQuantityUnit(item.getString("unit"));
                                publication.setCurrency(item.getString("currency"));
                                publication.setSign(item.getString("sign"));
                                publication.setMinPurchase(item.getString("min_purchase"));
                                publication.setDate(item.getString("date"));
                                publication.setStartDate(item.getString("date_start"));
                                publication.setEndDate(item.getString("date_end"));
                                publication.setSlug(item.getString("slug"));
                                publication.setPackDetails(item.getString("pack_details"));
                                publication.setStatus(item.getString("status"));
                                publication.setPublicationType(item.getString("publication_type"));

                                publications.add(publication);
                            }
                            industrialResult = true;
                        } else {
                            industrialResult = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        industrialResult = false;
                    }

                    // Either category succeeding is enough: with residential false and industrial
                    // true this returns true, and the list holds the industrial items plus any
                    // residential items added before the residential failure.
                    if (residencialResult || industrialResult) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }

            } else{
                // For a non-200 status only a console message is printed; the method then reaches
                // the final return false.
                System.out.println("POST request not worked");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try{
            if (!fetchPublications()) {
                return false;
            }

        }catch (Exception e){
            return false;
        }
        return true;
    }

    /**
     * Produces one object per route purchase, in session order, with keys idPublicacion and
     * tipoPublicacion, and files each id under auctionIds when the type is "auction" and under
     * simpleIds otherwise. For purchases P1 of type "simple" then P2 of type "auction", the array
     * has two objects, the first being idPublicacion P1 with tipoPublicacion simple, simpleIds
     * gains P1 and auctionIds gains P2. An empty route list gives an empty array, which is still
     * sent.
     */
    public JSONArray buildRequestJson(){
        JSONArray jsonArray = new JSONArray();
        // Declared outside the loop and overwritten on every pass, so each object takes the
        // current purchase's values.
        String pubId = "";
        String pubType = "";

        for (int i=0; i < session.getRoutePurchases().size(); i++){
            JSONObject json = new JSONObject();

            // getPublicationType() must not return null, since equals is called on it.
            if (session.getRoutePurchases().get(i).getPublicationType().equals("auction")){
                auctionIds.add(session.getRoutePurchases().get(i).getPublicationId());
                pubId = session.getRoutePurchases().get(i).getPublicationId();
                pubType = session.getRoutePurchases().get(i).getPublicationId();
            } else {
                simpleIds.add(session.getRoutePurchases().get(i).getPublicationId());
                pubId = session.getRoutePurchases().get(i).getPublicationId();
                pubType = session.getRoutePurchases().get(i).getPublicationType();
            }

            try {
                json.put("idPublicacion", pubId);
                json.put("tipoPublicacion", pubType);
                jsonArray.put(json);
            } catch(Exception e) {
                // If put throws, the exception is only printed and this purchase is left out of
                // the array while the loop continues.
                System.out.println("Exception: " + e);
            }
        }

        return jsonArray;
    }

    @Override
    protected void onPostExecute(Boolean successfulFetch) {
        currentTask = null;

        if (successfulFetch) {
            listener.onPublicationListResult(true,false, publications);
        }
    }

    @Override
    protected void onCancelled() {
        currentTask = null;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();

        for (int i=0; i < session.getRoutePurchases().size(); i++){
            if(session.getRoutePurchases().get(i).getPublicationType().equals("auction") || session.getRoutePurchases().get(i).getPublicationType().equals("simple")){
                auctionIds.add(session.getRoutePurchases().get(i).getPublicationId());
            }else{
                simpleIds.add(session.getRoutePurchases().get(i).getPublicationId());
            }
        }
    }
}
