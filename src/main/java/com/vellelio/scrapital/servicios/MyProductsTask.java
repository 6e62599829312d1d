/*
 * Loads the signed-in user's publications in the background and shows them in two grids, one for
 * residential items and one for everything else. onPreExecute shows both loading layouts on the UI
 * thread. doInBackground then runs loadProducts and fetchProducts on a worker thread; these POST
 * the user id and language and split the returned JSON array into activeProducts and
 * residentialProducts. onPostExecute hands the result to onLoadFinished on the UI thread, which
 * stores the lists in AppState, sorts them, binds adapters and chooses between the scroll view and
 * the empty view. The lists are written only by the worker step and read only after it finishes.
 */
package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.adapters.ProductoAdapter;
import com.vellelio.scrapital.adapters.ProductoResultadoAdapter;
import com.vellelio.scrapital.model.Publication;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.utilidades.ExpandableHeightGridView;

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

public class MyProductsTask extends AsyncTask<Void, Void, Boolean> {

	Context context = null;

	/**
	 * Filled on the worker thread with every entry whose publication_type is not exactly
	 * "residendial", then read in onLoadFinished. The lists are never cleared, and an AsyncTask
	 * instance can be executed only once, so each reload needs a new task.
	 */
	private ArrayList<Publication> activeProducts = new ArrayList<Publication>();
	private ArrayList<Publication> residentialProducts = new ArrayList<Publication>();

	AppState session = AppState.getInstance();


	/**
	 * Supplied by the caller and touched only from onPreExecute and onLoadFinished, which both run
	 * on the UI thread.
	 */
	private ExpandableHeightGridView activeGrid = null;
	private ExpandableHeightGridView residentialGrid = null;
	private RelativeLayout emptyView = null;
	private LinearLayout firstLoadingLayout = null;
	private LinearLayout secondLoadingLayout = null;
	ScrollView scrollView;

	public MyProductsTask(Context context,
						  ExpandableHeightGridView activeGrid,
						  ExpandableHeightGridView residentialGrid,
						  RelativeLayout empty,
						  ScrollView scrollView,
			  LinearLayout firstLoadingLayout,
			  LinearLayout secondLoadingLayout) {
		this.context = context;
		this.activeGrid = activeGrid;
		this.residentialGrid = residentialGrid;
		this.emptyView = empty;
		this.scrollView=scrollView;
		this.firstLoadingLayout = firstLoadingLayout;
		this.secondLoadingLayout = secondLoadingLayout;

	}


	/**
	 * Called only from onLoadFinished, after the list has been stored in AppState and sorted, so
	 * the adapter receives the final order.
	 */
	private void showActiveProducts() {
		ProductoAdapter adapter = new ProductoAdapter(context,activeProducts,false);
		activeGrid.setAdapter(adapter);
		activeGrid.setExpanded(true);
	}

	/**
	 * Same steps as showActiveProducts, but with a ProductoResultadoAdapter over the residential
	 * list.
	 */
	private void showResidentialProducts() {
		ProductoResultadoAdapter adapter = new ProductoResultadoAdapter(context,residentialProducts,false);
		residentialGrid.setAdapter(adapter);
		residentialGrid.setExpanded(true);
	}

	/**
	 * Returns true only on HTTP 200 with a body that parses as a JSON array. A non-200 status or
	 * any JSONException returns false, while an IOException from connecting, writing, reading or a
	 * timeout propagates to loadProducts. A JSONException partway through leaves earlier elements
	 * in the lists, but onLoadFinished ignores the lists when the result is false.
	 */
	private boolean fetchProducts() throws IOException {
		StringBuffer sb = new StringBuffer();
		try {
			//Connect
			URL url = new URL(context.getString(R.string.URL_OBTEN_MIS_PRODUCTOS));
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			// Timeouts are in milliseconds: 10 s to wait for data once connected and 15 s to
			// establish the connection.
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(15000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			String lang = getLanguage();
			// The parameters become a form-encoded body; for example, user id 42 with locale en_US
			// gives "id_user=42&idioma=english".
			Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter("id_user", session.getUserId())
					.appendQueryParameter("idioma", lang) ;
			String query = builder.build().getEncodedQuery();

			// The body is written and the streams closed before the response code is read;
			// getResponseCode sends the request if it has not been sent yet.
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
				// readLine drops line breaks, which a JSON array does not need. The reader uses
				// the platform default charset.
				BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				br.close();
				// This is the response.

						JSONArray jsonResponse = new JSONArray(sb.toString());
				for (int i = 0; i < jsonResponse.length(); i++) {
					JSONObject json_data = jsonResponse.getJSONObject(i);
					// Any type other than the exact, case-sensitive text "residendial" counts as
					// active. The branches read different keys: only active items read
					// img_publishing2 to 4 and min_purchase and take the unit from "unit", while
					// residential items take it from "short_name" and also read id_user. getString
					// throws JSONException on any missing key, which ends the whole parse with
					// false.
					Publication product = new Publication();
					//get the type of responses and assign it
					if (!json_data.getString("publication_type").equals("residendial")){
						product.setIdPublishing(json_data.getString("id_publishing"));
						product.setIdCategory(json_data.getString("id_category"));
						product.setIdSubcategory(json_data.getString("id_subcategory"));
						product.setTitle(json_data.getString("title_publishing"));
						product.setDescription(json_data.getString("description_publishing"));
						product.setImage1(json_data.getString("img_publishing1"));
						product.setImage2(json_data.getString("img_publishing2"));
						product.setImage3(json_data.getString("img_publishing3"));
						product.setImage4(json_data.getString("img_publishing4"));
						product.setLatitude(json_data.getString("latitude"));
						product.setLongitude(json_data.getString("longitude"));
						product.setCountry(json_data.getString("country"));
						product.setState(json_data.getString("state"));
						product.setCity(json_data.getString("city"));
						product.setPrice(json_data.getString("price"));
						product.setQuantityAvailable(json_data.getString("quantity_available"));
						product.setUnitShortName(json_data.getString("unit"));
						product.setCurrency(json_data.getString("currency"));
						product.setSign(json_data.getString("sign"));
						product.setMinPurchase(json_data.getString("min_purchase"));
						product.setDate(json_data.getString("date"));
						product.setDateStart(json_data.getString("date_start"));
						product.setDateEnd(json_data.getString("date_end"));
						product.setSlug(json_data.getString("slug"));
						product.setStatus(json_data.getString("status"));
						product.setPublicationType(json_data.getString("publication_type"));
						this.activeProducts.add(product);
					}else {
						product.setIdPublishing(json_data.getString("id_publishing"));
						product.setIdCategory(json_data.getString("id_category"));
						product.setIdSubcategory(json_data.getString("id_subcategory"));
						product.setTitle(json_data.getString("title_publishing"));
						product.setDescription(json_data.getString("description_publishing"));
						product.setImage1(json_data.getString("img_publishing1"));
						product.setLatitude(json_data.getString("latitude"));
						product.setLongitude(json_data.getString("longitude"));
						product.setCountry(json_data.getString("country"));
						product.setState(json_data.getString("state"));
						product.setCity(json_data.getString("city"));
						product.setPrice(json_data.getString("price"));
						product.setQuantityAvailable(json_data.getString("quantity_available"));
						product.setUnitShortName(json_data.getString("short_name"));
						product.setCurrency(json_data.getString("currency"));
						product.setDate(json_data.getString("date"));
						product.setDateStart(json_data.getString("date_start"));
						product.setDateEnd(json_data.getString("date_end"));
						product.setSlug(json_data.getString("slug"));
						product.setStatus(json_data.getString("status"));
						product.setSign(json_data.getString("sign"));
						product.setIdUser(json_data.getString("id_user"));
						product.setPublicationType(json_data.getString("publication_type"));
						this.residentialProducts.add(product);
					}
				}
				return true;
			}
			else
				System.out.println("POST request not worked");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Maps the session locale to the language name sent to the server: "es_MX" gives "spanish",
	 * "en_US" gives "english", and any other locale falls back to "spanish".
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
	 * Wraps fetchProducts so that any exception, including a network IOException, becomes a false
	 * result handed to onPostExecute.
	 */
	protected Boolean loadProducts(Void... params) {
		boolean success = false;
		try {
			if (fetchProducts()) {
				success = true;
			}
		}catch (Exception e) {
			return false;
		}
		return success;
	}

	/**
	 * Runs on the UI thread with the value returned by loadProducts. A false result is treated
	 * like an empty one and shows the empty view. The loading layouts are set to GONE in every
	 * outcome.
	 */
	protected void onLoadFinished(Boolean result) {
		if (result) {
			// If both lists are empty, the empty view is shown and the scroll view hidden. If only
			// residential items exist, their grid is filled and stored, and both views keep their
			// current visibility.
			if (this.activeProducts.size() == 0)
			{
				if (this.residentialProducts.size() == 0)
				{
					this.emptyView.setVisibility(View.VISIBLE);
					scrollView.setVisibility(View.INVISIBLE);
				}
				else {
					// Each list is handed to AppState before Collections.sort runs with
					// Publication's natural ordering, and only then is it bound to its grid; the
					// same order is used in the other branch.
					session.setResidentialProducts(this.residentialProducts);
					Collections.sort(this.residentialProducts);
					showResidentialProducts();
				}
			}
			else {
				// With at least one active item the scroll view is shown, and the residential grid
				// is filled only when that list is non-empty too.
				scrollView.setVisibility(View.VISIBLE);
				this.emptyView.setVisibility(View.INVISIBLE);
				if (this.residentialProducts.size() > 0)
				{
					session.setResidentialProducts(this.residentialProducts);
					Collections.sort(this.residentialProducts);
					showResidentialProducts();
				}
				this.session.setGridProducts(this.activeProducts);
				Collections.sort(this.activeProducts);
				showActiveProducts();
			}
		}
		else {
			this.emptyView.setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.INVISIBLE);
		}
		firstLoadingLayout.setVisibility(View.GONE);
		secondLoadingLayout.setVisibility(View.GONE);
	}

	/**
	 * Runs on a worker thread, so no view is touched here.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		return loadProducts(params);
	}

	/**
	 * When the task is cancelled onPostExecute does not run, so onLoadFinished is skipped and
	 * nothing here hides the loading layouts.
	 */
	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		onLoadFinished(result);
	}

	/**
	 * Runs on the UI thread before doInBackground and shows both loading layouts, which
	 * onLoadFinished later hides.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		firstLoadingLayout.setVisibility(View.VISIBLE);
		secondLoadingLayout.setVisibility(View.VISIBLE);
	}


}
