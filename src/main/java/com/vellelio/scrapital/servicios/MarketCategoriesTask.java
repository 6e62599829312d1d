/*
 * Requests the list of marketplace category ids in the session's language on a background thread
 * and reports them to a `ResultCallback` on the UI thread. `doInBackground` calls
 * `executeRequest`, which calls `fetchCategories` to POST the language and parse the ids into
 * `categoryIds`. `onPostExecute` passes the success flag, the ids and any server error message to
 * the callback, whether or not the request succeeded.
 */
package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.listeners.ResultCallback;
import com.vellelio.scrapital.state.AppState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketCategoriesTask extends AsyncTask<Void, Void, Boolean> {

    Context                                            context                             = null;
    MarketCategoriesTask                               runningTask                          = null;
    /**
     * Receives the outcome from `notifyResult` through `onListResult`, on both success and
     * failure.
     */
    private ResultCallback                             callback;
    /**
     * Set only when the server answers with "success" false; it stays null after network, HTTP or
     * parse failures.
     */
    private String                                     errorMessage                        = null;
    /**
     * Ids are appended as they are parsed, so a parse failure partway leaves the earlier ids in
     * the list, and they reach the callback along with a false flag.
     */
    private ArrayList<String>                          categoryIds                         = new ArrayList<>();
    AppState                                            session                                 = AppState.getInstance();

    public MarketCategoriesTask(Context context, ResultCallback callback)
	{
        this.context                                    = context;
        this.callback                                   = callback;
    }
	
	/**
	 * "es_MX" maps to "spanish", "en_US" to "english", and anything else falls back to "spanish".
	 */
	private String languageCode() {

		String lang = "";

		switch (session.getLocale()) {
			case "es_MX":
				lang = "spanish";
				break;
			case "en_US":
				lang = "english";
				break;
			default:
				lang = "spanish";
				break;
		}

		return lang;
	}
	
	/**
	 * `fetchCategories` catches its own exceptions, so this outer catch only covers failures
	 * outside it.
	 */
	protected Boolean executeRequest(Void... params)
    {
		boolean requestSuccess = false;

        try
        {
            requestSuccess = fetchCategories();

            if (!requestSuccess)
            {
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
    protected void notifyResult(Boolean success){

    	// Only `Resources.NotFoundException` is caught and logged here; any other exception thrown
    	// by the callback propagates on the UI thread.
    	try
		{
			callback.onListResult(success, categoryIds, errorMessage);
		}
		catch (Resources.NotFoundException ex)
		{
			Log.e("categoriasMarket", "onPostExecute: "+ex.getMessage());
		}
    }

    /**
     * Performs blocking network I/O; Android rejects network calls on the main thread, so it has
     * to be called from the background path.
     */
    public boolean fetchCategories()
    {
        // Declared outside the try so that the finally block can close it if reading is
        // interrupted.
        BufferedReader   categoriesReader                                   = null;

        try

        {

            URL url                                                         = new URL(context.getString(R.string.URL_OBTEN_CATEGORIAS_EXISTENTES_MARKETPLACE));
            HttpURLConnection httpURLConnection                             = (HttpURLConnection) url.openConnection();

            // A read stall past 10 s or a connect past 15 s throws a timeout exception, which the
            // outer catch logs, and the method then returns false.
            httpURLConnection.setReadTimeout(10000 /* milliseconds */);
            httpURLConnection.setConnectTimeout(15000 /* milliseconds */);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            OutputStream outputStream                                       = null;

            // Obtiene código del idioma para utilizar en parámetro.
            String lang                                                     = languageCode();
            
            // The body is form-encoded, for example "idioma=spanish".
            Uri.Builder builder                                             = new Uri.Builder()
                    .appendQueryParameter("idioma", lang);

            String query                                                    = builder.build().getEncodedQuery();
            outputStream                                                    = httpURLConnection.getOutputStream();
            BufferedWriter bufferedWriter                                   = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

            bufferedWriter.write(query);
            bufferedWriter.flush();
            bufferedWriter.close();
            outputStream.close();

            httpURLConnection.connect();

            int responseCode                                                = httpURLConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                String line;
                categoriesReader                                            = new BufferedReader(new InputStreamReader((httpURLConnection.getInputStream())));
                StringBuffer response                                       = new StringBuffer();

                while ((line = categoriesReader.readLine()) != null)
                {
                    response.append(line);
                }
                categoriesReader.close();
                JSONObject jsonRespuesta;

                try {
                    jsonRespuesta                                           = new JSONObject(response.toString());

                    // The reply envelope carries a boolean "success". When it is true, "message"
                    // holds the array of category objects; when it is false, the text is read from
                    // "messages".
                    Boolean success                                         = jsonRespuesta.getBoolean("success");

                    if (success)
                    {
                        JSONArray jsonArray                                 = jsonRespuesta.getJSONArray("message");

                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            JSONObject nodo                                 = jsonArray.getJSONObject(i);
                            String id                                       = nodo.getString("id_category_marketplace");
                            this.categoryIds.add(id);
                        }
                        return true;
                    } else {
                        // If "messages" is absent, the `JSONException` path returns false with
                        // `errorMessage` still null.
                        errorMessage                                        = jsonRespuesta.getString("messages");
                        return false;
                    }
                } catch (JSONException e) {
                    return false;
                }
            } else {
                // A non-200 status falls through to return false with no error message.
                System.out.println("POST request not worked");
            }

        } catch (Exception ex) {

            Log.e("categoriasMarket", "obtenCategoriasMarketplace: error " + ex.getMessage());

        }
        finally
        {
            // On the normal path the reader was already closed above; closing a closed
            // `BufferedReader` again has no effect.
            if (categoriesReader != null)
            {
                try
                {
                    categoriesReader.close();
                }
                catch (Exception ex)
                {
                    Log.e("categoriasMarket", "obtenCategoriasMarketplace: " + ex.getMessage());
                }
            }
        }

        return false;
    }
	
	// Runs in the UI Thread. Notifies result
    @Override
    protected void onPostExecute(Boolean success)
    {
    	notifyResult(success);
    }
    
    // Run the request in another thread. Do not interact with the UI in this method.
    @Override
    protected Boolean doInBackground(Void... params)
    {
    	return executeRequest(params);
    }
    
    /**
     * On cancellation `onPostExecute` is skipped, so the callback is not notified.
     */
    @Override
	protected void onCancelled() 
    {
		runningTask = null;
	} 
    
    @Override
    protected void onPreExecute()
    {
    	super.onPreExecute();
    }
    
    
    
}
