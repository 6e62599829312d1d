/*
 * Fetches the addon names attached to one publication on a background thread and delivers them to
 * a `ResultCallback`, or shows a retry toast on the UI thread. `doInBackground` calls
 * `executeRequest`, which calls `requestAddons` to POST the publication id and collect each
 * "addon_name" into `addonNames`. `onPostExecute` then calls `notifyResult`, which invokes the
 * callback only on success.
 */
package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.listeners.ResultCallback;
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

public class PublicationAddonsTask extends AsyncTask<Void, Void, Boolean> {

	Context												context								= null;
	private PublicationAddonsTask						runningTask							= null;
	private ResultCallback								callback;
	AppState                                            session                             = AppState.getInstance();
	
	/**
	 * Sent as the "idPublicacion" form field, for example "idPublicacion=42".
	 */
	private String       								publicationId                      = null;
	/**
	 * Appended after a space to the failure toast text.
	 */
	private String                                      publicationName                    = null;
	
	/**
	 * Filled on the background thread and passed to the callback unchanged on success.
	 */
	ArrayList<String> addonNames;
	
	public PublicationAddonsTask(Context context,String publicationId,ResultCallback callback)
	{
		addonNames							= new ArrayList<String>();
		this.context=context;
		this.publicationId=publicationId;;
		this.callback             = callback;
	}
	
	
	/**
	 * A 200 reply whose "success" is false still returns true with no names added, so the callback
	 * receives true and an empty list.
	 */
	private boolean requestAddons() throws IOException {
		try {

			URL url = new URL(context.getString(R.string.URL_ADDONS_POR_PUBLICACION));
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
			
			
			httpURLConnection.setReadTimeout(10000 /* milliseconds */);
			httpURLConnection.setConnectTimeout(15000 /* milliseconds */);
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);
			OutputStream outputStream = null;
		
			Uri.Builder builder = new Uri.Builder().appendQueryParameter("idPublicacion", publicationId);
			String query = builder.build().getEncodedQuery();
			outputStream = httpURLConnection.getOutputStream();
			BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
			bufferedWriter.write(query);
			bufferedWriter.flush();
			bufferedWriter.close();
			outputStream.close();

			httpURLConnection.connect();

			int responseCode = httpURLConnection.getResponseCode();

			// A non-200 status returns false directly, which leads to the toast.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String line;
				BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
				StringBuffer response = new StringBuffer();

				while ((line = br.readLine()) != null) {
					response.append(line);
				}
				br.close();
				JSONObject jsonRespuesta = new JSONObject(response.toString());
				Boolean success = jsonRespuesta.getBoolean("success");
				if (success)
				{
					JSONArray addons = jsonRespuesta.getJSONArray("message");
					// A missing "addon_name" throws `JSONException` and gives false; names added
					// before it are discarded, because the failure path only shows the toast.
					for (int i = 0; i < addons.length(); i++) {
						JSONObject nodo = addons.getJSONObject(i);
						addonNames.add(nodo.getString("addon_name"));

					}
				}
				return true;

			} else {
				System.out.println("POST request not worked");
				return false;
			}
		}

		catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	protected Boolean executeRequest(Void... params) {

		boolean requestSuccess = false;

		try
		{

			requestSuccess = requestAddons();

			if (!requestSuccess) {
				return false;
			}

		}
		catch (Exception ex)
		{
			return false;
		}

		return true;
	}

	// once the request is complete. We handle the result of the request.
	// If it was a success, handle the success. Otherwise handle the error.
	protected void notifyResult(Boolean success)
	{
		runningTask = null;

		if (success)
		{
			// The error-message argument is always null on this path.
			callback.onListResult(success, addonNames, null);
		}
		else
		{

			// On failure the callback is not called, so the caller learns of the failure only
			// through this toast.
			Toast.makeText(context, context.getString(R.string.txt_intente_de_nuevo)+" "+publicationName, Toast.LENGTH_LONG).show();
		}
	}

	// Runs in the UI Thread. Notifies result
	@Override
	protected void onPostExecute(Boolean success) {
		notifyResult(success);
	}

	// Run the request in another thread. Do not interact with the UI in this
	// method.
	@Override
	protected Boolean doInBackground(Void... params) {
		return executeRequest(params);
	}

	// called when the task is cancelled.
	@Override
	protected void onCancelled() {
		runningTask = null;
	}

}
