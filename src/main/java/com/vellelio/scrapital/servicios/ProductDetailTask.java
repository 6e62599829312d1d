/*
 * Fetches one publication by slug in the background and fills a detail screen with its images,
 * price, remaining-time countdown, description, packing details, seller rating, masked seller name
 * and carrier logos. onPreExecute shows a progress dialog and resets the carrier list.
 * doInBackground then runs loadProduct, which clears seller state in AppState and calls
 * fetchProduct to POST the slug and language and copy the JSON object into the publication field.
 * onPostExecute passes the result to onLoadFinished on the UI thread; on success it calls
 * populateViews and then reports the publication to the ResultCallback. AppState is shared: this
 * task writes the seller id, the current publication id and the offers flag.
 */
package com.vellelio.scrapital.servicios;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailTask extends AsyncTask<Void, Void, Boolean> {

	private ProductDetailTask currentTask = null;
	private View rootView = null;
	PurchaseTask purchaseTask = null;
	LinearLayout timerContainer = null;
	ProgressDialog progressDialog = null;
	public String slug;

	/**
	 * Filled by fetchProduct on the worker thread and read by populateViews on the UI thread. It
	 * is also the object passed to resultListener.
	 */
	Publication publication  = new Publication();
	Context context = null;
	private DatabaseHelper storage;
	ResultCallback resultListener;
	AppState session = AppState.getInstance();


	/**
	 * rootView must be the inflated detail layout, because populateViews looks up every view it
	 * fills through it.
	 */
	public ProductDetailTask(Context context, View rootView, String slug,ResultCallback resultListener) {
		this.context = context;
		this.rootView = rootView;
		this.slug = slug;
		this.resultListener = resultListener;
		storage = new DatabaseHelper(this.context);

	}

	/**
	 * Runs on the UI thread after a successful fetch. Each image URL is the product-image base URL
	 * resource followed by the stored file name, and Picasso loads the four images asynchronously.
	 */
	private void populateViews() {
		final ImageView imgMain =  (ImageView)this.rootView.findViewById(R.id.imgProducto);
		final ImageView imgSecond =  (ImageView)this.rootView.findViewById(R.id.imgProducto2);
		final ImageView imgThird =  (ImageView)this.rootView.findViewById(R.id.imgProducto3);
		final ImageView imgFourth =  (ImageView)this.rootView.findViewById(R.id.imgProducto4);
		final TextView price =  (TextView)this.rootView.findViewById(R.id.txtPrecioProducto);
		final TextView hours = (TextView)this.rootView.findViewById(R.id.txtHora);
		final TextView minutes = (TextView)this.rootView.findViewById(R.id.txtMinutos);
		final TextView seconds = (TextView)this.rootView.findViewById(R.id.txtSegundos);
		TextView txtHora = (TextView)this.rootView.findViewById(R.id.txt_horaTexto);
		TextView txtMinutos = (TextView)this.rootView.findViewById(R.id.txt_minutosTexto);
		TextView txtSegundos = (TextView)this.rootView.findViewById(R.id.txt_segundosTexto);
		TextView subcategoria =(TextView)this.rootView.findViewById(R.id.tvSubcategoria);
		TextView descripcion =  (TextView)this.rootView.findViewById(R.id.tvDescripcionLarga);
		LinearLayout tiempoPublicacion =(LinearLayout)this.rootView.findViewById(R.id.lyTiempoFinaliza);
		LinearLayout finalizado =(LinearLayout)this.rootView.findViewById(R.id.lyFinalizado);

		// Joins sign, price, currency and unit, for example "$ 120 MXN / kg".
		price.setText(publication.getSign()+ " "+publication.getPrice()+ " " + publication.getCurrency() + " / " +publication.getUnit() );
		final String urlImagenPrincipal =  context.getString(R.string.URL_IMAGENES_PRODUCTOS)+publication.getImage1();
		final String urlImagenes2 =  context.getString(R.string.URL_IMAGENES_PRODUCTOS)+publication.getImage2();
		final String urlImagenes3 =  context.getString(R.string.URL_IMAGENES_PRODUCTOS)+publication.getImage3();
		final String urlImagenes4 =  context.getString(R.string.URL_IMAGENES_PRODUCTOS)+publication.getImage4();
		Picasso.with(context).load(urlImagenPrincipal).into(imgMain);
		Picasso.with(context).load(urlImagenes2).into(imgSecond);
		Picasso.with(context).load(urlImagenes3).into(imgThird);
		Picasso.with(context).load(urlImagenes4).into(imgFourth);

		//obtener fecha en milisegundos
		try
		{
			// date_end must match "yyyy-MM-dd HH:mm:ss" and is read in the device's default time
			// zone. Any other format throws a ParseException, caught at the end of this block,
			// which skips both the countdown and the finished layout.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String endDateString = publication.getDateEnd();
			Date date = dateFormat.parse(endDateString);
			dateFormat.parse(dateFormat.format(date));
			// The current time is formatted and parsed back with the same pattern, so it loses its
			// milliseconds and both dates are compared to the whole second.
			String fechaInicio=dateFormat.format(new Date());
			Date endDate =null;
			Date startDate =null;

			try
			{
				endDate = dateFormat.parse(endDateString);
				startDate = dateFormat.parse(fechaInicio);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
			// Obtenemos el tiempo en milisegundos
			long endTime = endDate.getTime();
			long startTime = startDate.getTime();

			// The countdown appears only while the end time is still ahead and the active status
			// is exactly "1". In every other case the countdown layout is hidden and the finished
			// layout shown.
			if(endTime > startTime && publication.getActiveStatus().equals("1")){
				// Para calcular la diferencia de horas, días, segundos, etc.
				// podemos realizarlo de varias formas
				// Calculando la diferencia en segundos entre la fecha más actual y una más antigua y luego ir pasando a horas, días, etc los segundos obtenidos
				// Realizando comparación entre fechas y restando las mismas
				Calendar cal1 = Calendar.getInstance();
				Calendar cal2 = Calendar.getInstance();

				cal2.setTime(endDate);
				cal1.setTime(startDate);
				long inicio = cal1.getTimeInMillis();
				long fin = cal2.getTimeInMillis();

				long remaining = fin - inicio;
				txtHora.setText(context.getResources().getString(R.string.txt_horas));
				txtMinutos.setText(context.getResources().getString(R.string.txt_minutos));
				txtSegundos.setText(context.getResources().getString(R.string.txt_segundos));

				TextView dias = (TextView)this.rootView.findViewById(R.id.txtDias);
				TextView txtDias = (TextView)this.rootView.findViewById(R.id.txt_diasTexto);
				txtDias.setText(context.getResources().getString(R.string.txt_dias));


				// Each unit is the total in that unit minus what the next larger unit already
				// covers. For remaining = 93,784,000 ms: toDays gives 1; toHours gives 26, minus
				// 24, so 2; toMinutes gives 1563, minus 26 × 60, so 3; toSeconds gives 93784,
				// minus 1563 × 60, so 4.
				dias.setText(""+ TimeUnit.MILLISECONDS.toDays(remaining));
				hours.setText(""+ (TimeUnit.MILLISECONDS.toHours(remaining) -
						TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(remaining))));
				minutes.setText(""+(TimeUnit.MILLISECONDS.toMinutes(remaining) -
						TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remaining))));
				seconds.setText(""+ (TimeUnit.MILLISECONDS.toSeconds(remaining) -
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remaining))));

			}else{
				//hide layouts
				tiempoPublicacion.setVisibility(View.GONE);
				finalizado.setVisibility(View.VISIBLE);
			}
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		subcategoria.setText(publication.getSubcategory());
		descripcion.setText(publication.getDescription());
		LinearLayout embalaje =(LinearLayout)rootView.findViewById(R.id.lyEmbalaje);
		boolean hayEmbalaje = false;
		// Packing details count as present only when non-empty and not the text "null", which is
		// what getString returns for a JSON null.
		if (!TextUtils.isEmpty(publication.getPackDetails())){
			if (!publication.getPackDetails().equals("null")){	hayEmbalaje = true;}
		}
		if(hayEmbalaje==true){
			embalaje.setVisibility(View.VISIBLE);
			TextView txtEmbalaje =  (TextView)this.rootView.findViewById(R.id.tvDetallesEmbalaje);
			txtEmbalaje.setText(publication.getPackDetails());
		}else{
			embalaje.setVisibility(View.GONE);
		}

		RatingBar estrellas = (RatingBar)rootView.findViewById(R.id.rbReputacion);
		Drawable progress = estrellas.getProgressDrawable();
		DrawableCompat.setTint(progress, context.getResources().getColor(R.color.estrella));
		// "calificacion" must hold a number, or JSON null (read as "null") for a seller without a
		// rating, which shows no stars; parseFloat throws on any other text.
		estrellas.setRating(publication.getRating().equals("null") ? 0 : Float.parseFloat(publication.getRating()));
		TextView vendedor = (TextView)rootView.findViewById(R.id.tvNombreVendedor);
		// Only the last two characters of the seller name stay readable; see maskSellerName.
		vendedor.setText(maskSellerName(publication.getSellerName()));

		LinearLayout carriers = (LinearLayout)rootView.findViewById(R.id.lyPaqueterias);
		// Each carrier adds one full-width logo view, 60 pixels high with a 10-pixel top margin,
		// and the container becomes visible only when at least one carrier exists. cont is a final
		// copy of i, so each click listener opens its own carrier's URL with an ACTION_VIEW
		// intent.
		for (int i = 0; i < publication.getCarriers().size(); i++) {
			carriers.setVisibility(View.VISIBLE);
			final int cont = i ;
			final ImageView carrierLogo = new ImageView(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.
					FILL_PARENT,60);
			params.setMargins(0, 10, 0, 0);
			carrierLogo.setLayoutParams(params);
			carrierLogo.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(publication.getCarriers().get(cont).getUrl()));
					context.startActivity(browserIntent);
				}
			});
			final String carrierImage = context.getString(R.string.URL_IMAGENES_CARRIERS)+
					publication.getCarriers().get(i).getImage();

		   Picasso.with(context).load(carrierImage).into(carrierLogo);
			carriers.addView(carrierLogo);
		}

	}


	/**
	 * Same mapping as in MyProductsTask: "en_US" gives "english", and "es_MX" or any other locale
	 * gives "spanish".
	 */
	private String getLanguage(){
		String result = "spanish";

		switch (session.getLocale()) {
			case "es_MX":
				result = "spanish";
				break;
			case "en_US":
				result = "english";
				break;
			default:
				result = "spanish";
				break;
		}

		return result;
	}





	/**
	 * Returns true only when the server answers HTTP 200 with a body other than the literal "null"
	 * that parses as a JSON object holding every key read below. Any JSONException, including one
	 * from the carrier loop, is logged and returns false. Any other exception, such as a network
	 * error or timeout, is printed and also returns false.
	 */
	private boolean fetchProduct() {
		StringBuffer sb = new StringBuffer();

		try {
			//Connect
			URL url = new URL(context.getString(R.string.URL_DETALLE_PRODUCTO));
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(15000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			// Unlike MyProductsTask, the language goes under "lang"; for example slug "abc" in
			// Spanish gives "slug=abc&lang=spanish".
			String lang = getLanguage();
			Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter("slug", slug)
					.appendQueryParameter("lang", lang);
			String query = builder.build().getEncodedQuery();

			OutputStream os = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			writer.write(query);
			writer.flush();
			writer.close();
			os.close();
			urlConnection.connect();


			//Read
			if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
				BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				br.close();
				// This is the response.
				try {
					if (sb != null) {
						// A body of exactly "null" means the server has no product for this slug.
						if (!sb.toString().equals("null")) {

							JSONObject jsonResponse = new JSONObject(sb.toString());
							publication.setIdPublishing(jsonResponse.getString("id_publishing"));
							// idSubcategory is set again from "sub" further down, and that later
							// value is the one kept; idCategory comes only from "cat".
							publication.setIdSubcategory(jsonResponse.getString("id_subcategory"));
							publication.setTitle(jsonResponse.getString("title_publishing"));
							publication.setDescription(jsonResponse.getString("description_publishing"));
							publication.setImage1(jsonResponse.getString("img_publishing1"));
							publication.setImage2(jsonResponse.getString("img_publishing2"));
							publication.setImage3(jsonResponse.getString("img_publishing3"));
							publication.setImage4(jsonResponse.getString("img_publishing4"));
							publication.setCountry(jsonResponse.getString("country"));
							publication.setState(jsonResponse.getString("state"));
							publication.setCity(jsonResponse.getString("city"));
							publication.setPrice(jsonResponse.getString("price"));
							publication.setSlug(jsonResponse.getString("slug"));
							publication.setDateEnd(jsonResponse.getString("date_end"));
							publication.setPublicationType(jsonResponse.getString("publication_type"));
							publication.setIdCategory(jsonResponse.getString("cat"));
							publication.setIdSubcategory(jsonResponse.getString("sub"));
							publication.setSign(jsonResponse.getString("sign"));
							publication.setCurrency(jsonResponse.getString("currency"));
							publication.setUnit(jsonResponse.getString("unit"));
							publication.setFinishPriceReached(jsonResponse.getString("finish_price_reached"));
							publication.setStartOffer(jsonResponse.getString("start_offer"));
							publication.setAuctionCurrencySign(jsonResponse.getString("acution_currency_sign"));
							publication.setAuctionCurrency(jsonResponse.getString("auction_currency"));
							publication.setAuctionUnitName(jsonResponse.getString("auction_unit_name"));
							publication.setAuctionUnitShortName(jsonResponse.getString("auction_unit_short_name"));
							publication.setDirectSellingPrice(jsonResponse.getString("direct_selling_price"));
							publication.setMinOfferAmount(jsonResponse.getString("min_offer_mount"));
							publication.setIsFuture(jsonResponse.getString("is_future"));
							publication.setPerformStartDate(jsonResponse.getString("perform_start_date"));
							publication.setPerformFinishDate(jsonResponse.getString("perform_finish_date"));
							publication.setLatitude(jsonResponse.getString("latitude"));
							publication.setLongitude(jsonResponse.getString("longitude"));
							publication.setUsername(jsonResponse.getString("username"));
							publication.setQuantityAvailable(jsonResponse.getString("quantity_available"));
							publication.setUnitShortName(jsonResponse.getString("short_name"));
							publication.setMinPurchase(jsonResponse.getString("min_purchase"));
							publication.setDate(jsonResponse.getString("date"));
							publication.setPackDetails(jsonResponse.getString("pack_details"));
							publication.setRating(jsonResponse.getString("calificacion"));
							// These AppState writes happen before the carriers are parsed, so they
							// stay set even when the carrier parse fails and the fetch returns
							// false.
							this.session.setSellerId(jsonResponse.getString("id_user"));
							this.session.setCurrentPublicationId(jsonResponse.getString("id_publishing"));
							publication.setSellerUsername(jsonResponse.getString("username"));
							publication.setStatus(jsonResponse.getString("status"));
							JSONObject carriers = null;
							// A missing or non-object "carriers" value is only logged. The empty
							// list set in onPreExecute stays in place, so the product still loads
							// with no carriers.
							try {
								 carriers  = jsonResponse.getJSONObject("carriers");
							}catch (JSONException e) {
								e.printStackTrace();
							}

								if (carriers != null) {
									ArrayList<Carrier> carrierList = new ArrayList<Carrier>();
									// Carriers are keyed "1", "2" and so on up to the object's
									// length. A gap in that numbering makes getJSONObject throw,
									// which fails the whole fetch.
									for (int i = 0; i < carriers.length(); i++) {
										Carrier carrier = new Carrier();
										JSONObject oneCarrier = carriers.getJSONObject("" + (i + 1));
										carrier.setImage(oneCarrier.getString("imagen"));
										carrier.setUrl(oneCarrier.getString("url"));
										carrierList.add(i, carrier);
									}
									publication.setCarriers(carrierList);
								}



						return true;
						}
					else{
						Toast.makeText(context, "No hay informacion de este producto", Toast.LENGTH_LONG).show();
						return false;
					}

					} else
					{
						Toast.makeText(context, "No hay informacion de este producto", Toast.LENGTH_LONG).show();
						return false;
					}

				} catch (JSONException e) {
					Log.e("ProductoVistaTask", "obtenerProducto: error " + e.getMessage());
					return false;
				}
			}

			else
				System.out.println("POST request not worked");

		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Clears the seller id and the offers flag before fetching, so a failed fetch leaves no seller
	 * from an earlier product in AppState.
	 */
	protected Boolean loadProduct(Void... params) {
		try {
			this.session.setSellerId(null);
			this.session.setHasOffers(false);
			if(!fetchProduct())
				return false;
		}
		catch (Exception e) {
			progressDialog.dismiss();
			return false;
		}
		return true;
	}


	/**
	 * Replaces every character except the last two with "*": "carlos" becomes "****os", a name of
	 * one or two characters comes back unchanged, and an empty or null name gives "". The loop
	 * adds a star for each position more than two characters from the end.
	 */
	public  String maskSellerName(String name) {
		String maskedUserName = "";
		if (name != null) {
			int length = name.length();
			for (int i = 0; i < length; i++) {
				if (length - i > 2) {
					maskedUserName += "*";
				}
			}
			maskedUserName = maskedUserName
					+ name.substring(length < 2 ? 0 : length - 2, length);
		}
		return maskedUserName;
	}

    /**
     * Runs on the UI thread. On success the views are filled before resultListener receives the
     * publication. On failure only a retry toast is shown and the listener is not called. The
     * progress dialog from onPreExecute is dismissed in both cases.
     */
    protected void onLoadFinished(Boolean result) {
    	currentTask = null;
    	
    	if (result) {
    		populateViews();
			resultListener.onPublicationResult(true, publication);
    	}
    	else {
    		Toast.makeText(this.context, this.context.getString(R.string.intente_de_nuevo), Toast.LENGTH_LONG).show();
    	}
		this.progressDialog.dismiss();
    	
     }

	@Override
	protected Boolean doInBackground(Void... params) {
		return loadProduct(params);
	}


	/**
	 * Cancellation skips onPostExecute, so the progress dialog is dismissed here instead.
	 */
	@Override
	protected void onCancelled()
	{
		this.currentTask = null;
		this.progressDialog.dismiss();
	}

	@Override
    protected void onPostExecute(final Boolean result) {
		onLoadFinished(result);
    }

    /**
     * Shows an indeterminate progress dialog with the loading text. It also resets the carriers to
     * an empty list, so the carrier loop in populateViews still works when the response has no
     * carriers.
     */
    @Override
    protected void onPreExecute() {
    	super.onPreExecute();
		this.progressDialog = ProgressDialog.show(context, "",  context.getString(R.string.txt_cargando), true);
		this.progressDialog.show();
		this.publication.setCarriers(new ArrayList<Carrier>());
   }


}
