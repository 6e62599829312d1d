/*
 * An AsyncTask that loads one residential publication by its slug and then shows it inside the
 * given root layout. onPreExecute clears the seller id and offers flag in the shared AppState.
 * doInBackground goes through tryFetch to fetchProduct, which POSTs the slug, copies the JSON
 * reply into the product field and records the seller and publication ids in AppState.
 * onPostExecute hands the result to finishLoad, which runs fillViews only on success and then
 * always reports to the listener. The product and errorMessage fields carry data from the worker
 * thread to the UI thread.
 */
package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.vellelio.scrapital.R;
import com.vellelio.scrapital.listeners.ResultCallback;
import com.vellelio.scrapital.model.Publication;
import com.vellelio.scrapital.state.AppState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductResidentialViewTask extends AsyncTask<Void, Void, Boolean> {

    private ProductResidentialViewTask pendingTask = null;
    private RelativeLayout root = null;

    /**
     * Sent as the only form parameter of the POST request in fetchProduct.
     */
    public String slug;

    Context context = null;
    PurchaseTask purchaseTask = null;
    LinearLayout secondaryLayout = null;
    LinearLayout extraLayout = null;
    ResidentialBidTask bidTask = null;
    /**
     * Filled in place by fetchProduct and read by fillViews; the same instance goes to the
     * listener, even when the fetch failed and it holds only defaults or part of the reply.
     */
    Publication product = new Publication();
    /**
     * A process-wide singleton, so the ids written here are visible to any other code that reads
     * AppState.
     */
    AppState session = AppState.getInstance();

    /**
     * Set only when the server answers with success false; a network error, a non-200 status, a
     * "null" body or a JSON error leaves it null.
     */
    String errorMessage = null;

    private ResultCallback listener;

    /**
     * Only stores the arguments; nothing is fetched until the task is executed.
     */
    public ProductResidentialViewTask(Context context, RelativeLayout root, String slug, ResultCallback listener) {
        this.context = context;
        this.root = root;
        this.slug = slug;
        this.listener = listener;
    }

    /**
     * Runs on the UI thread only after fetchProduct returned true, so the product fields it reads
     * have already been set from the reply.
     */
    private void fillViews(){

        ImageView imgProduct = (ImageView) root.findViewById(R.id.imgProducto);
        TextView productPrice = (TextView) root.findViewById(R.id.txtPrecioProducto);

        TextView txtDays = (TextView) root.findViewById(R.id.txtDias);
        TextView txtHours = (TextView) root.findViewById(R.id.txtHora);
        TextView txtMinutes = (TextView) root.findViewById(R.id.txtMinutos);
        TextView txtSecond = (TextView) root.findViewById(R.id.txtSegundos);
        TextView txtDaysText = (TextView) root.findViewById(R.id.txt_diasTexto);
        TextView txtHoursText = (TextView) root.findViewById(R.id.txt_horaTexto);
        TextView txtMinutesText = (TextView) root.findViewById(R.id.txt_minutosTexto);
        TextView txtSecondText = (TextView) root.findViewById(R.id.txt_segundosTexto);
        TextView txtSubCategory = (TextView) root.findViewById(R.id.tvSubcategoria);
        TextView txtLongDescription = (TextView) root.findViewById(R.id.tvDescripcionLarga);
        LinearLayout lyTiempoFinaliza = (LinearLayout) root.findViewById(R.id.lyTiempoFinaliza);
        LinearLayout lyFinalizado = (LinearLayout) root.findViewById(R.id.lyFinalizado);
        LinearLayout lyRepublica = (LinearLayout) root.findViewById(R.id.lyRepublica);

        // The image URL is the base address from the string resource with the image file name
        // appended directly, with no separator added.
        String imgSource = context.getString(R.string.URL_IMAGENES_PRODUCTOS) + product.getImage();
        Picasso.with(context).load(imgSource).into(imgProduct);

        LinearLayout llOfertar = (LinearLayout) root.findViewById(R.id.lyOfertar);
        LinearLayout llComprar = (LinearLayout) root.findViewById(R.id.lyCompra);

        // A price of exactly "0.00" marks a publication sold by offers: it shows the offer prompt
        // and offer layout instead of a price. Any other text is shown as sign, price and currency
        // joined by spaces, for example "$ 120.00 USD".
        if(product.getPrice().equals("0.00")){
            productPrice.setText(context.getString(R.string.txt_ofertar));
            llOfertar.setVisibility(View.VISIBLE);
        }
        else
        {
            productPrice.setText(product.getSign() + " " + product.getPrice() + " " + product.getCurrency());
            llComprar.setVisibility(View.VISIBLE);
        }

        try {

            // The server's end date must match this pattern exactly; otherwise parse throws and
            // the countdown block is skipped.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            String endDateText = product.getEndDate();
            Date endDate = null, startDate = null;
            endDate = sdf.parse(endDateText);

            sdf.parse(sdf.format(endDate));

            // The current time is formatted and parsed again with the same pattern, so both dates
            // drop milliseconds and use the device's default time zone.
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentDate = sdf2.format(new Date());


            try {
                endDate = sdf.parse(endDateText);
                startDate = sdf.parse(currentDate);


            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Countdown only while the end date is still ahead and the offer has started
            if(endDate.getTime() > startDate.getTime() && product.getStartOffer().equals("1"))
            {
                Calendar c1 = Calendar.getInstance();
                Calendar c2 = Calendar.getInstance();
                c2.setTime(endDate);
                c1.setTime(startDate);

                long startTime=c1.getTimeInMillis();
                long endTime=c2.getTimeInMillis();
                // Remaining time in milliseconds; the branch above guarantees it is positive.
                long diff =endTime-startTime;

                txtDaysText.setText(context.getResources().getString(R.string.txt_dias));
                txtHoursText.setText(context.getResources().getString(R.string.txt_horas));
                txtMinutesText.setText(context.getResources().getString(R.string.txt_minutos));
                txtSecondText.setText(context.getResources().getString(R.string.txt_segundos));

                // Each field takes the total in its unit minus the whole larger units already
                // shown. For diff = 90061000 ms: days 1; hours 25 - 24 = 1; minutes 1501 - 1500 =
                // 1; seconds 90061 - 90060 = 1.
                txtDays.setText(TimeUnit.MILLISECONDS.toDays(diff) + "");
                txtHours.setText((TimeUnit.MILLISECONDS.toHours(diff) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(diff))) + "");
                txtMinutes.setText((TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diff))) + "");
                txtSecond.setText((TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff))) + "");
            }
            else{
                // Reached when the end time has passed, or when start_offer is anything other than
                // "1", even if time remains.
                lyTiempoFinaliza.setVisibility(View.GONE);
                lyFinalizado.setVisibility(View.VISIBLE);
            }


        } catch( ParseException e ) {
            e.printStackTrace();
        }

        txtSubCategory.setText(product.getSubcategory());
        txtLongDescription.setText(product.getDescription());

        RatingBar rbCalificacion = (RatingBar) root.findViewById(R.id.rbReputacion);
        // Tints the stars with the app's star color through the support library, which also covers
        // older platform versions.
        DrawableCompat.setTint(rbCalificacion.getProgressDrawable(), context.getResources().getColor(R.color.estrella));

        // The rating text must parse as a float, except the text "null" of a seller without a
        // rating, which shows no stars. Float.parseFloat throws NumberFormatException on other
        // text, and nothing in this method catches it.
        rbCalificacion.setRating(product.getRatingText().equals("null") ? 0 : Float.parseFloat(product.getRatingText()));

        TextView tvNombreVendedor = (TextView) root.findViewById(R.id.tvNombreVendedor);

        // Hides all but the last two characters, so "abcdef" is shown as "****ef".
        String nombreEnmascarado = maskName(product.getSellerName());

        tvNombreVendedor.setText(nombreEnmascarado);
    }

    /**
     * Runs on the worker thread and returns true only if the status is 200, the body is not the
     * text null, the JSON has success true, and every key read below exists. A missing key throws
     * JSONException, which is logged, and the method returns false.
     */
    private boolean fetchProduct(){

        boolean success = false;

        try{
            URL url = new URL(context.getString(R.string.URL_OBTEN_PUBLICACION_RESIDENCIAL));
            HttpURLConnection httpURLConnectionClient = (HttpURLConnection) url.openConnection();
            // Waits up to 15 s to connect and up to 10 s for each read.
            httpURLConnectionClient.setReadTimeout(10000);
            httpURLConnectionClient.setConnectTimeout(15000);
            httpURLConnectionClient.setRequestMethod("POST");
            httpURLConnectionClient.setDoInput(true);
            httpURLConnectionClient.setDoOutput(true);

            // Uri.Builder percent-encodes the slug, and getEncodedQuery returns "slug=..." without
            // a leading '?', ready to send as a form body.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("slug", slug);


            String query = builder.build().getEncodedQuery();

            OutputStream os = httpURLConnectionClient.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));

            writer.write(query);
            writer.flush();
            // The body has to be fully written and closed before getResponseCode sends the request
            // and reads the status.
            writer.close();
            os.close();

            httpURLConnectionClient.connect();

            int responseCode = httpURLConnectionClient.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader bufferedReaderClient = new BufferedReader(new InputStreamReader(httpURLConnectionClient.getInputStream()));
                StringBuffer response = new StringBuffer();
                String line = "";
                while((line=bufferedReaderClient.readLine()) != null){
                    response.append(line);
                }

                bufferedReaderClient.close();
                try {
                    // The server marks a missing publication with the bare text null, or with null
                    // in quotes.
                    if(response != null && !response.toString().equals("null")  && !response.toString().equals("\"null\""))
                    {
                        JSONObject jsonObject = new JSONObject(response.toString());
                        if(jsonObject.getBoolean("success"))
                        {
                            JSONObject publicationJson = jsonObject.getJSONObject("messages");

                            // Keys are read exactly as spelled here, so each must match the
                            // server's field name character for character.
                            product.setId(publicationJson.getString("id_publishing"));
                            product.setUserId(publicationJson.getString("id_user"));
                            product.setCategoryId(publicationJson.getString("id_category"));
                            product.setSubcategoryId(publicationJson.getString("id_subcategory"));
                            product.setTitle(publicationJson.getString("title_publishing"));
                            product.setDescription(publicationJson.getString("description_publishing"));
                            product.setImage(publicationJson.getString("img_publishing1"));
                            product.setLatitude(publicationJson.getString("latitude"));
                            product.setLongitude(publicationJson.getString("longitude"));
                            product.setCountry(publicationJson.getString("country"));
                            product.setState(publicationJson.getString("state"));
                            product.setCity(publicationJson.getString("city"));
                            product.setPrice(publicationJson.getString("price"));
                            product.setSlug(publicationJson.getString("slug"));
                            product.setQuantityAvailable(publicationJson.getString("quantity_available"));
                            product.setShortName(publicationJson.getString("short_name"));
                            product.setMinPurchase(publicationJson.getString("min_purchase"));
                            product.setDate(publicationJson.getString("date"));
                            product.setEndDate(publicationJson.getString("date_end"));
                            product.setPublicationType(publicationJson.getString("publication_type"));
                            // These overwrite the ids set from id_category and id_subcategory
                            // above, so the "cat" and "sub" values are the ones kept.
                            product.setCategoryId(publicationJson.getString("cat"));
                            product.setSubcategoryId(publicationJson.getString("sub"));
                            product.setSign(publicationJson.getString("sign"));
                            product.setCurrency(publicationJson.getString("currency"));
                            product.setUnit(publicationJson.getString("unit"));
                            product.setPackDetails(publicationJson.getString("pack_details"));
                            product.setFinishPriceReached(publicationJson.getString("finish_price_reached"));
                            product.setStartOffer(publicationJson.getString("start_offer"));
                            product.setAuctionCurrencySign(publicationJson.getString("acution_currency_sign"));
                            product.setAuctionCurrency(publicationJson.getString("auction_currency"));
                            product.setAuctionUnitName(publicationJson.getString("auction_unit_name"));
                            product.setAuctionUnitShortName(publicationJson.getString("auction_unit_short_name"));

                            product.setDirectSellingPrice(publicationJson.getString("direct_selling_price"));
                            product.setMinOfferAmount(publicationJson.getString("min_offer_mount"));
                            product.setFuture(publicationJson.getString("is_future"));
                            product.setPerformStartDate(publicationJson.getString("perform_start_date"));
                            product.setPerformFinishDate(publicationJson.getString("perform_finish_date"));

                            // These shared ids are written before username, calificacion and
                            // status are read, so they stay set even if one of those keys is
                            // missing and the method returns false.
                            session.setSellerId(publicationJson.getString("id_user"));
                            session.setCurrentPublicationId(publicationJson.getString("id_publishing"));
                            product.setUsername(publicationJson.getString("username"));
                            product.setRating(publicationJson.getString("calificacion"));
                            product.setStatus(publicationJson.getString("status"));

                            success = true;
                        }
                        else
                        {
                            // On failure "messages" holds a string, while on success it holds the
                            // publication object.
                            errorMessage = jsonObject.getString("messages");
                        }
                    }
                    else
                    {
                        Toast.makeText(context,"No hay informacion de este producto",Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Log.e("ProdVistaResTask", "obtenerProducto: error " + e.getMessage());
                }
            }
            else {
                // A non-200 status returns false and leaves errorMessage null.
                System.out.println("POST request not worked");
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Converts any exception from fetchProduct into false, so the task always yields a Boolean.
     */
    protected Boolean tryFetch(Void... params){
        boolean success = true;
        try {
            success = fetchProduct();
        } catch (Exception ex) {
            success = false;
        } finally {
            return success;
        }
    }

    // Replaces every character except the last two with '*'
    public String maskName(String name) {
        // Returns an empty string for null input.
        String nameMasked = "";

        if (name != null) {
            int n = name.length();

            for(int i = 0; i < n; i++) {
                // Adds one '*' for each position except the last two; when the length is 2 or
                // less, no '*' is added.
                if (n - i > 2)
                    nameMasked += "*";
            }
            // Math.max keeps the start index at 0 for names shorter than two characters, so "a"
            // stays "a" and "" stays "".
            nameMasked += name.substring(Math.max(0, n - 2));
        }

        return nameMasked;
    }

    /**
     * Called on the UI thread from onPostExecute.
     */
    protected void finishLoad(Boolean success){
        pendingTask = null;

        if(success)
        {
            fillViews();
        }
        else
        {
            // On failure errorMessage holds the server's message, or null when the failure had
            // another cause.
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }

        // Runs on both paths and passes the fetch's result, so the callback can tell a filled
        // product from an empty one.
        listener.onPublicationResult(success, product);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Runs on the AsyncTask worker thread; UI work waits for onPostExecute.
        return tryFetch(params);
    }

    @Override
    protected void onCancelled() {
        // On cancellation onPostExecute does not run, so neither finishLoad nor the listener is
        // called.
        pendingTask = null;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        finishLoad(success);
    }

    @Override
    protected void onPreExecute() {
        try {
            // Clears the seller id and offers flag before the fetch, so a seller id from an
            // earlier publication does not stay in place; fetchProduct sets the seller id again
            // when the reply arrives.
            session.setSellerId(null);
            session.setHasOffers(false);
        }
        catch(Exception ex){
            Log.e("ProdVistaResTask", "onPreExecute: " + ex.getMessage());
        }
        super.onPreExecute();
    }
}
