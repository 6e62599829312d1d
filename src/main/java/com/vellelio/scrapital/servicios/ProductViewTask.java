/*
 * Loads one publication's details by its slug on a background thread and then fills a detail
 * screen with them. Before the work starts, a progress dialog opens and the product's carrier list
 * is reset to empty. In the background, the seller id and has-offers flag on the shared AppState
 * are cleared, the latest bid is requested, and then the product details are requested and parsed
 * into the Publication field. Back on the UI thread, a successful load fills the view's widgets
 * and hands the product to the ResultCallback, while a failure shows a retry toast. In both cases
 * the dialog is then dismissed.
 */
package com.vellelio.scrapital.servicios;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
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
import com.vellelio.scrapital.database.DatabaseHelper;
import com.vellelio.scrapital.listeners.ResultCallback;
import com.vellelio.scrapital.model.Carrier;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw AsyncTask: doInBackground returns a Boolean boxed as Object, and onPostExecute casts it
 * back, so the two must change together if the result type ever changes.
 */
public class ProductViewTask extends AsyncTask {

    /**
     * Used for string resources, toasts, Picasso, starting carrier links and the ProgressDialog,
     * which needs a context that can host a window, such as an Activity.
     */
    Context context = null;
    private ProductViewTask task = null;
    /**
     * Filled on the worker thread by fetchProduct and read on the UI thread by populateViews;
     * AsyncTask makes the background writes visible to onPostExecute.
     */
    Publication product = new Publication();
    /**
     * Process-wide singleton shared with other screens; this task writes the seller id, current
     * publication id, minimum offer amount and has-offers flag into it.
     */
    AppState session = AppState.getInstance();
    /**
     * Root under which populateViews looks up every widget, so the layout passed in must hold each
     * id used there.
     */
    private View view = null;
    /**
     * Set only by fetchLastBid when the server reports a bid; while it stays null the price line
     * falls back to the product's own price.
     */
    public String lastBid = null;
    /**
     * Called only after a successful load, with the filled product.
     */
    ResultCallback listener;

    ProgressDialog progressDialog = null;
    /**
     * Sent as the "slug" form parameter in both the bid request and the product request.
     */
    public String slug;
    private DatabaseHelper localStore;


    /**
     * Only stores references and opens the DatabaseHelper; no request runs until the task is
     * executed.
     */
    public ProductViewTask(Context context, View view, String slug, ResultCallback listener){
        this.context = context;
        this.view = view;
        this.slug = slug;
        this.listener = listener;
        localStore = new DatabaseHelper(context);
    }

    /**
     * Runs on the UI thread from onLoadFinished, only after fetchProduct succeeded, so product
     * holds parsed values.
     */
    private void populateViews(){

        ImageView imgProducto = (ImageView) view.findViewById(R.id.imgProducto);
        ImageView imgProducto2 = (ImageView) view.findViewById(R.id.imgProducto2);
        ImageView imgProducto3 = (ImageView) view.findViewById(R.id.imgProducto3);
        ImageView imgProducto4 = (ImageView) view.findViewById(R.id.imgProducto4);
        TextView precio = (TextView) view.findViewById(R.id.txtPrecioProducto);
        TextView dias = (TextView) view.findViewById(R.id.txtDias);
        TextView horas = (TextView) view.findViewById(R.id.txtHora);
        TextView minutos = (TextView) view.findViewById(R.id.txtMinutos);
        TextView segundos = (TextView) view.findViewById(R.id.txtSegundos);
        TextView txt_dias = (TextView) view.findViewById(R.id.txt_diasTexto);
        TextView txt_horas = (TextView) view.findViewById(R.id.txt_horaTexto);
        TextView txt_minutos = (TextView) view.findViewById(R.id.txt_minutosTexto);
        TextView txt_segundos = (TextView) view.findViewById(R.id.txt_segundosTexto);
        TextView tvSubcategoria = (TextView) view.findViewById(R.id.tvSubcategoria);
        TextView tvDescripcionLarga = (TextView) view.findViewById(R.id.tvDescripcionLarga);


        LinearLayout btnComprarAhora = (LinearLayout) view.findViewById(R.id.btnComprarAhora);

        TextView cantidad_disponible = (TextView) view.findViewById(R.id.tvCantDisp);
        TextView compra_minima = (TextView) view.findViewById(R.id.tvCompMin);
        TextView tvIncremento_minimo = (TextView) view.findViewById(R.id.txtIncMinimo);
        TextView oferta_inicial = (TextView) view.findViewById(R.id.tvOfertaInicial);
        TextView moneda = (TextView) view.findViewById(R.id.tvMonUni);
        TextView moneda2 = (TextView) view.findViewById(R.id.tvMonUni2);
        TextView precio_directo = (TextView) view.findViewById(R.id.tvPrecioDirecto);
        TextView moneda3 = (TextView) view.findViewById(R.id.tvMonUni3);
        TextView tv_fecha_inicio_ejercer = (TextView) view.findViewById(R.id.tvFechaInicioEjercer);
        TextView tv_fecha_fin_ejercer = (TextView) view.findViewById(R.id.tvFechaFinEjercer);
        TextView tvFuturo = (TextView) view.findViewById(R.id.tvFuturo);
        ImageView imgFuturo = (ImageView) view.findViewById(R.id.imgFuturo);

        LinearLayout lyPeriodoEjercer = (LinearLayout) view.findViewById(R.id.lyPeriodoEjercer);
        RelativeLayout rlPrecioDirecto = (RelativeLayout) view.findViewById(R.id.rlPrecioDirecto);
        RelativeLayout rlIncMinimo = (RelativeLayout) view.findViewById(R.id.rlIncMinimo);

        LinearLayout lyTiempoFinaliza = (LinearLayout) view.findViewById(R.id.lyTiempoFinaliza);
        LinearLayout lyFinalizado = (LinearLayout) view.findViewById(R.id.lyFinalizado);

        // For example sign "$", lastBid "120", currency "MXN" and unit "kg" give "$ 120 MXN / kg";
        // without a bid, the product price takes the bid's place.
        precio.setText(lastBid == null ? product.getSign() + " " + product.getPrice() + " " + product.getCurrency() + " / " + product.getUnit() :

                product.getSign() + " " + lastBid + " " + product.getCurrency() + " / " + product.getUnit());
        // Each image URL is the base string resource followed by the file name from the response;
        // Picasso loads the four images asynchronously into their ImageViews.
        String url_img_1 = context.getString(R.string.URL_IMAGENES_PRODUCTOS) + product.getImage1();
        String url_img_2 = context.getString(R.string.URL_IMAGENES_PRODUCTOS) + product.getImage2();
        String url_img_3 = context.getString(R.string.URL_IMAGENES_PRODUCTOS) + product.getImage3();
        String url_img_4 = context.getString(R.string.URL_IMAGENES_PRODUCTOS) + product.getImage4();
        Picasso.with(context).load(url_img_1).into(imgProducto);
        Picasso.with(context).load(url_img_2).into(imgProducto2);
        Picasso.with(context).load(url_img_3).into(imgProducto3);
        Picasso.with(context).load(url_img_4).into(imgProducto4);

        try {
            // Parses date_end with this pattern in the device's default time zone; text that does
            // not match throws ParseException and skips the whole countdown block.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String endDateText = product.getDateEnd();
            Date startDate = null;
            Date endDate = format.parse(endDateText);
            String dateStop = format.format(endDate);

            endDate = format.parse(dateStop);


            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // Formatting now and parsing it back drops the milliseconds, so both sides of the
            // comparison are at whole-second precision.
            Date date = new Date();
            String nowText= simpleDateFormat.format(date);


            try {
                endDate = format.parse(endDateText);
                startDate = format.parse(nowText);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // An end time equal to now counts as finished; only an end strictly in the future
            // shows the countdown.
            if (endDate.getTime() > startDate.getTime()) {

                Calendar cal1 = Calendar.getInstance();
                Calendar cal2 = Calendar.getInstance();
                cal2.setTime(endDate);
                cal1.setTime(startDate);
                long startTime = cal1.getTimeInMillis();
                long endTime = cal2.getTimeInMillis();
                // Worked example: diff 90061000 ms is 1 day, then 25 hours minus 24 gives 1 hour,
                // 1501 minutes minus 1500 gives 1 minute, and 90061 seconds minus 90060 gives 1
                // second.
                long diff = endTime - startTime;
                txt_dias.setText(context.getResources().getString(R.string.txt_dias));
                txt_horas.setText(context.getResources().getString(R.string.txt_horas));
                txt_minutos.setText(context.getResources().getString(R.string.txt_minutos));
                txt_segundos.setText(context.getResources().getString(R.string.txt_segundos));
                dias.setText("" + TimeUnit.MILLISECONDS.toDays(diff));
                horas.setText((TimeUnit.MILLISECONDS.toHours(diff) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(diff))) + "");
                minutos.setText((TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diff))) + "");
                segundos.setText((TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff))) + "");
            } else {
                //Esconder layout Tiempo
                lyTiempoFinaliza.setVisibility(View.GONE);
                //MostarLayout finalizado
                lyFinalizado.setVisibility(View.VISIBLE);
            }
        } catch (ParseException e) {
            // When date_end cannot be parsed, both the countdown and the finished layouts keep
            // their layout-defined visibility.
            e.printStackTrace();
        }
        // Any failure inside this block is logged by the outer catch and the rest of the screen
        // (packaging, reputation, carriers) is still filled, but fields after the failing step
        // stay unset.
        try {
            cantidad_disponible.setText(product.getQuantityAvailable());
            // A JSON null minimum purchase reaches here as the text "null" and is shown as N/A.
            if(product.getMinPurchase().equals("null"))
            {
                compra_minima.setText("N/A");
            }else
            {
                compra_minima.setText(product.getMinPurchase());
            }


            tvIncremento_minimo.setText(product.getMinIncrement());
            moneda.setText(product.getCurrency() + " / " + product.getUnitShortName());
            moneda2.setText(product.getCurrency() + " / " + product.getUnitShortName());
            moneda3.setText(product.getCurrency() + " / " + product.getUnitShortName());
            precio_directo.setText(product.getDirectSellingPrice());

            // Only the value "1" reveals the future badge and the exercise-period dates; any other
            // value keeps those views as the layout defines them.
            if(product.getIsFuture().equals("1")) {
                imgFuturo.setVisibility(View.VISIBLE);
                tvFuturo.setVisibility(View.VISIBLE);
                lyPeriodoEjercer.setVisibility(View.VISIBLE);
                tv_fecha_inicio_ejercer.setText(product.getPerformDate());
                tv_fecha_fin_ejercer.setText(product.getPerformFinishDate());
            }

            // Defaults to 0 so a missing, "null" or non-numeric start offer still shows a number;
            // "150" is shown as "150.0" because the double is printed.
            double startOffer = 0;
            try {
                if(product.getStartOffer()!= null)
                if(!product.getStartOffer().equals("null"))
                startOffer = Double.parseDouble(product.getStartOffer());
            }catch (NumberFormatException err){
                Log.e("ProdVistaAvanTask", "setearCampos: no se pudo convertir el precio directo a entero" + err.getMessage() );
            }
            oferta_inicial.setText(startOffer+"");

            try{
                if(product.getDirectSellingPrice() != null)
                if(!product.getDirectSellingPrice().equals("null"))
                {
                    // The direct price row and buy-now button are shown only for a price strictly
                    // above zero; "0" leaves them as laid out.
                    if(Double.parseDouble(product.getDirectSellingPrice())>0) {
                        rlPrecioDirecto.setVisibility(View.VISIBLE);
                        btnComprarAhora.setVisibility(View.VISIBLE);
                    }
                }
            }catch (NumberFormatException err){
                Log.e("ProdVistaAvanTask", "setearCampos: no se pudo convertir el precio directo a entero" + err.getMessage() );
            }
            try {
                // Null leaves the row untouched, "null" hides it, and a number above 0.01 shows
                // it; "0.5" shows the row, while "0.01" or less leaves it as laid out.
                if(product.getMinIncrement() == null)
                {
                }else if(product.getMinIncrement().equals("null"))
                {
                    rlIncMinimo.setVisibility(View.GONE);
                }else{
                    if(Double.parseDouble(product.getMinIncrement())>0.01) {
                        rlIncMinimo.setVisibility(View.VISIBLE);
                    }}
            }catch (NumberFormatException err){
                Log.e("ProdVistaAvanTask", "setearCampos: no se pudo convertir el precio directo a entero" + err.getMessage() );
            }
        }
        catch (Exception err)
        {
            Log.e("ProdVistaAvanTask", "setearCampos: error campos nuevos de venta avanzada " );
        }

        //inicio embalaje
        tvSubcategoria.setText(product.getSubcategory());
        tvDescripcionLarga.setText(product.getDescription());
        LinearLayout lyEmbalaje = (LinearLayout) view.findViewById(R.id.lyEmbalaje);
        // The packaging section shows only when pack details are non-empty and not the text
        // "null".
        boolean agregado = TextUtils.isEmpty(product.getPackDetails()) || product.getPackDetails().equals("null") ? false : true;
        if(!agregado)
        {
            lyEmbalaje.setVisibility(View.GONE);
        }else{
            lyEmbalaje.setVisibility(View.VISIBLE);
            TextView tvDetallesEmbalaje = (TextView) view.findViewById(R.id.tvDetallesEmbalaje);
            tvDetallesEmbalaje.setText(product.getPackDetails());
        }
        //fin Embalaje


        //Inicio Reputacion
        RatingBar rb_reputacion = (RatingBar)view.findViewById(R.id.rbReputacion);

        // Tints the rating bar's progress drawable with the star color resource before the rating
        // is set.
        DrawableCompat.setTint(rb_reputacion.getProgressDrawable(), context.getResources().getColor(R.color.estrella));
        String rating=product.getRating();
        // A seller without a rating comes as JSON null, read as the text "null": no stars.
        float rep=rating.equals("null") ? 0 : Float.parseFloat(rating);
        rb_reputacion.setRating(rep);
        final TextView tvNombreVendedor = (TextView) view.findViewById(R.id.tvNombreVendedor);
        // The seller's name is shown masked by maskName, leaving only its last two characters
        // readable.
        tvNombreVendedor.setText(maskName(product.getSellerName()));
        //Fin Reputacion




        //inicio paqueterias
        LinearLayout lyPaqueterias = (LinearLayout) view.findViewById(R.id.lyPaqueterias);
        // Adds one clickable icon per carrier; the carriers section becomes visible only when the
        // list is non-empty, and icons are appended after whatever the layout already holds.
        for (int i =0;i<product.getCarriers().size();i++){
            lyPaqueterias.setVisibility(View.VISIBLE);
            ImageView icon = new ImageView(context);
            // Final copy of the loop index, so each click listener opens its own carrier.
            final int index = i;
            // Full width and 60 pixels high with a 10-pixel top margin; these are raw pixels, not
            // density-independent units.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    60);
            lp.setMargins(0,10,0,0);
            icon.setLayoutParams(lp);

            icon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The carrier's "url" value opens in whatever app
                    // handles ACTION_VIEW for it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(product.getCarriers().get(index).getUrl()));
                    context.startActivity(intent);
                }
            });
            // The carrier's "imagen" value is appended to the carriers image base URL.
            String url_img = context.getString(R.string.URL_IMAGENES_CARRIERS) + product.getCarriers().get(i).getImage();
            Picasso.with(context).load(url_img).into(icon);
            lyPaqueterias.addView(icon);

        }
//fin paqueterias



    }

    /**
     * Maps the session locale to the "lang" request value: "en_US" gives "english", while "es_MX"
     * and any other locale give "spanish".
     */
    private String getLanguageCode(){
        String language = "spanish";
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

    /**
     * Runs on the worker thread: posts the slug and language as a form body and parses the JSON
     * reply into product. Returns true only after a 200 reply parses fully, and false on any other
     * status, a body of "null", a JSON error or any exception.
     */
    private boolean fetchProduct() {
        try {
            URL url = new URL(context.getString(R.string.URL_DETALLE_PRODUCTO));
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            // Waits up to 15 seconds to connect and 10 seconds for each read before an exception
            // ends the request with false.
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);

            //send the POST out
            String lang = getLanguageCode();
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("slug", slug)
                    .appendQueryParameter("lang", lang);
            // For example slug "abc def" and language "spanish" encode to
            // "slug=abc%20def&lang=spanish", which is written as the POST body.
            String query = builder.build().getEncodedQuery();

            OutputStream outputStream = httpURLConnection.getOutputStream();
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            bufferedWriter.write(query);
            bufferedWriter.flush();
            bufferedWriter.close();
            outputStream.close();
            // getOutputStream has already opened the connection, so this connect call does nothing
            // further; getResponseCode then sends the request and reads the status.
            httpURLConnection.connect();

            int responseCode = httpURLConnection.getResponseCode();
            //if response code = 200 (Sucessful)
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                // Lines are joined without separators, which is harmless for JSON.
                StringBuffer sb = new StringBuffer();
                String line = "";

                //Reading server response
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }

                bufferedReader.close();

                try {
                    if (sb == null) {//asignada una variable como null
                        Toast.makeText(context, "No hay informacion de este producto", Toast.LENGTH_LONG).show();
                        return false;
                    } else {
                        // A body that is exactly "null" means the server has no such publication.
                        if (sb.toString().equals("null")) {
                            Toast.makeText(context, "No hay informacion de este producto", Toast.LENGTH_LONG).show();
                            return false;
                        } else {
                            // Each getString throws JSONException when its key is missing, so a
                            // reply lacking any one field fails the whole load, and fields set
                            // before that key remain in product.
                            JSONObject jsonObject = new JSONObject(sb.toString());

                            product.setId(jsonObject.getString("id_publishing"));
                            product.setSubcategory(jsonObject.getString("id_subcategory"));
                            product.setTitle(jsonObject.getString("title_publishing"));
                            product.setDescription(jsonObject.getString("description_publishing"));
                            product.setImage1(jsonObject.getString("img_publishing1"));
                            product.setImage2(jsonObject.getString("img_publishing2"));
                            product.setImage3(jsonObject.getString("img_publishing3"));
                            product.setImage4(jsonObject.getString("img_publishing4"));
                            product.setCountry(jsonObject.getString("country"));
                            product.setState(jsonObject.getString("state"));
                            product.setCity(jsonObject.getString("city"));
                            product.setPrice(jsonObject.getString("price"));
                            product.setSlug(jsonObject.getString("slug"));
                            product.setDateEnd(jsonObject.getString("date_end"));
                            product.setPublicationType(jsonObject.getString("publication_type"));
                            product.setCategory(jsonObject.getString("cat"));
                            // Overwrites the subcategory set from "id_subcategory" above, so the
                            // screen shows the "sub" value.
                            product.setSubcategory(jsonObject.getString("sub"));
                            product.setSign(jsonObject.getString("sign"));
                            product.setCurrency(jsonObject.getString("currency"));
                            product.setUnit(jsonObject.getString("unit"));
                            product.setFinishPriceReached(jsonObject.getString("finish_price_reached"));
                            product.setStartOffer(jsonObject.getString("start_offer"));
                            product.setAuctionCurrencySign(jsonObject.getString("acution_currency_sign"));
                            product.setAuctionCurrency(jsonObject.getString("auction_currency"));
                            product.setAuctionUnitName(jsonObject.getString("auction_unit_name"));
                            product.setAuctionUnitShortName(jsonObject.getString("auction_unit_short_name"));
                            product.setDirectSellingPrice(jsonObject.getString("direct_selling_price"));
                            product.setMinOfferAmount(jsonObject.getString("min_offer_mount"));
                            product.setIsFuture(jsonObject.getString("is_future"));
                            product.setPerformStartDate(jsonObject.getString("perform_start_date"));
                            product.setPerformFinishDate(jsonObject.getString("perform_finish_date"));
                            product.setLatitude(jsonObject.getString("latitude"));
                            product.setLongitude(jsonObject.getString("longitude"));
                            product.setUsername(jsonObject.getString("username"));
                            product.setQuantityAvailable(jsonObject.getString("quantity_available"));
                            product.setShortName(jsonObject.getString("short_name"));
                            product.setMinPurchase(jsonObject.getString("min_purchase"));
                            product.setDate(jsonObject.getString("date"));
                            product.setPackDetails(jsonObject.getString("pack_details"));
                            // The seller id and the publication id are stored on the shared
                            // AppState for other screens.
                            session.setSellerId(jsonObject.getString("id_user"));
                            session.setCurrentPublicationId(jsonObject.getString("id_publishing"));
                            // The minimum offer amount is also copied to the session alongside the
                            // product field.
                            session.setMinOfferAmount(jsonObject.getString("min_offer_mount"));
                            product.setSellerName(jsonObject.getString("username"));
                            product.setRating(jsonObject.getString("calificacion"));
                            product.setStatus(jsonObject.getString("status"));

                            // "tieneofertas" must be an array; any element sets the flag, and an
                            // empty array leaves it false as cleared in runRequests.
                            JSONArray offers = jsonObject.getJSONArray("tieneofertas");
                            if (offers.length() > 0) {
                                session.setHasOffers(true);
                            }

                            JSONObject carrierJsonObject = null;
                            // Carriers are optional: when the key is missing or not an object, the
                            // error is logged and the empty list set in onPreExecute stays in
                            // place.
                            try {
                                carrierJsonObject = jsonObject.getJSONObject("carriers");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (carrierJsonObject != null) {
                                ArrayList<Carrier> carriers = new ArrayList<Carrier>();
                                // carriers are keyed "1", "2", ... in the response
                                for (int i = 0; i < carrierJsonObject.length(); i++) {
                                    Carrier carrier = new Carrier();
                                    // The loop count comes from the object's key count, so the
                                    // keys must run consecutively from "1"; a gap makes
                                    // getJSONObject throw and the whole load fails.
                                    JSONObject carrierJson = carrierJsonObject.getJSONObject("" + (i + 1));

                                    carrier.setImage(carrierJson.getString("imagen"));
                                    carrier.setUrl(carrierJson.getString("url"));
                                    carriers.add(i, carrier);
                                }
                                product.setCarriers(carriers);
                            }
                        }
                    }

                } catch (JSONException e) {
                    Log.e("ProdVistaAvanTask","obtenerProducto: error " + e.getMessage());
                    return false;
                }
                return true;
            } else {
                // Any status other than 200 only logs and falls through to return false.
                System.out.println("POST request not worked");
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        return false;
    }

    /**
     * Posts only the slug and sets lastBid when the reply has "success" true and a non-null
     * "last_bid". runRequests ignores its result, so any failure here just leaves lastBid null and
     * the price falls back to the product price.
     */
    private boolean fetchLastBid(){
        boolean lastBidFounded = false;
        try {
            URL url = new URL(context.getString(R.string.URL_LAST_BID));
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);

            //send the POST out
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("slug", slug);
            String query = builder.build().getEncodedQuery();

            OutputStream outputStream = httpURLConnection.getOutputStream();
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            bufferedWriter.write(query);
            bufferedWriter.flush();
            bufferedWriter.close();
            outputStream.close();
            httpURLConnection.connect();

            int responseCode = httpURLConnection.getResponseCode();
            //if response code = 200 (Sucessful)
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                StringBuffer sb = new StringBuffer();
                String line = "";

                //Reading server response
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }

                bufferedReader.close();
                try {
                    if (sb == null) {//asignada una variable como null
                        Toast.makeText(context, "No hay informacion de este producto", Toast.LENGTH_LONG).show();
                        return lastBidFounded;
                    } else {
                        if (sb.toString().equals("null")) {
                            Toast.makeText(context, "No hay informacion de este producto", Toast.LENGTH_LONG).show();
                            return lastBidFounded;
                        } else {
                            JSONObject jsonObject = new JSONObject(sb.toString());
                            if (jsonObject.getBoolean("success")){
                                // getString on a nested object returns its JSON text, so only a
                                // JSON null (or the string "null") skips this branch. For example
                                // {"success":true,"last_bid":{"offer":"120"}} sets lastBid to
                                // "120".
                                if(!jsonObject.getString("last_bid").equals("null")){
                                    jsonObject = jsonObject.getJSONObject("last_bid");
                                    lastBid = jsonObject.getString("offer");
                                    lastBidFounded = true;
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    Log.e("ProdVistaAvanTask","obtenBids: error " + e.getMessage());
                }
            } else {
                System.out.println("obtenBids POST request not worked");
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        return lastBidFounded;
    }

    /**
     * Clears the session's seller id and offers flag first, so values from an earlier publication
     * do not stay in place if this load fails. It then fetches the bid before the product, and
     * only the product result decides success.
     */
    protected Boolean runRequests(Void... unused) {
        try {
            //reset product information
            session.setSellerId(null);
            session.setHasOffers(false);
            fetchLastBid();
            boolean statusProduct = fetchProduct();
            if (!statusProduct) return false;
        } catch (Exception err) {
            progressDialog.dismiss();
            return false;
        }
        return true;

    }


    /**
     * All but the last two characters become "*", so "abcdef" becomes "****ef". Names of two
     * characters or fewer come back unchanged, and a null name yields an empty string.
     */
    public String maskName(String name) {
        String maskedName = "";
        if (name != null) {
            int length = name.length();
            for (int i = 0; i < length; i++) {
                if ((length - i) > 2) {
                    maskedName += "*";
                }
            }
            maskedName += name.substring(Math.max(0, length - 2));
        }
        return maskedName;
    }

    /**
     * Runs on the UI thread; on success it fills the views first and then passes the same product
     * instance to the listener. On failure it shows the retry toast and never calls the listener.
     */
    protected void onLoadFinished(Boolean success){
        task = null;
        if (success) {
            populateViews();
            listener.onPublicationResult(true, product);
        } else {
            Toast.makeText(context, context.getString(R.string.intente_de_nuevo), Toast.LENGTH_LONG).show();
        }
        progressDialog.dismiss();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return runRequests();
    }

    @Override
    protected void onCancelled() {
        task = null;
        progressDialog.dismiss();
    }

    @Override
    protected void onPostExecute(Object boolValue) {
        onLoadFinished((Boolean) boolValue);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = ProgressDialog.show(context,"", context.getString(R.string.txt_cargando),true);
        progressDialog.show();
        product.setCarriers(new ArrayList<Carrier>());
    }
}
