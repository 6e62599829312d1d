/*
 * Downloads three catalogs (currencies, quantity units and carriers) in the background and, if all
 * three arrive, copies them into the local database when they differ from what is stored.
 * `doInBackground` hands off to `executeRequest`, which calls `fetchCurrencies`, `fetchUnits` and
 * `fetchCarriers` in that order and stops at the first one that fails or throws. Each fetch parses
 * its JSON response into one of the instance lists. On the UI thread, `onPostExecute` calls
 * `notifyResult`, which either runs the three compare-then-replace save methods or shows a retry
 * toast. The lists are never cleared, so each instance is meant for the single run an `AsyncTask`
 * allows.
 */
package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.database.DatabaseHelper;
import com.vellelio.scrapital.model.Currency;
import com.vellelio.scrapital.model.Carrier;
import com.vellelio.scrapital.model.QuantityUnit;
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

public class CatalogsFetchTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Supplies the endpoint URLs from string resources, builds the `DatabaseHelper` and shows the
     * failure toast.
     */
    Context                                            context                             = null;
    private CatalogsFetchTask                           runningTask                         = null;
    private DatabaseHelper                	            database;
    /**
     * Filled on the background thread by `fetchCurrencies` and read on the UI thread by
     * `currenciesChanged` and `saveCurrencies`; `units` and `carriers` follow the same pattern.
     */
    private ArrayList<Currency>                   currencies                          = new ArrayList<>();
    private ArrayList<QuantityUnit>                           units                               = new ArrayList<>();
    private ArrayList<Carrier>                      carriers                            = new ArrayList<>();
    /**
     * Read only by `languageCode`, which needs the session locale.
     */
    AppState                                            session                             = AppState.getInstance();

/// Constructores
	
	public CatalogsFetchTask(Context context) {
        this.context                        = context;
        this.database                       = new DatabaseHelper(context);
	}
    /// Obtención e Información
    private boolean fetchCurrencies() throws IOException {
        // Declared outside the try so that the finally block can disconnect it.
        HttpURLConnection httpURLConnection = null;

        try {
            URL url = new URL(context.getString(R.string.URL_MONEDAS));
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("GET");

            // Reading the response code sends the GET request, so no explicit `connect()` call is
            // needed here.
            int responseCode = httpURLConnection.getResponseCode();

            // A non-200 status falls through to return false, and `executeRequest` then skips the
            // units and carriers requests.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String line;
                StringBuffer response = new StringBuffer();

                // Lines are joined without separators; JSON treats line breaks as whitespace, so
                // the parse is unaffected.
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                br.close();

                // A missing "currencies" key or field throws `JSONException`, which is caught
                // below and gives false. Currencies added before the failing element stay in the
                // list, but they are never saved because the run counts as failed.
                JSONObject jsonRespuesta = new JSONObject(response.toString());
                JSONArray jsonArray = jsonRespuesta.getJSONArray("currencies");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject nodo = jsonArray.getJSONObject(i);
                    Currency currency = new Currency();
                    currency.setId(nodo.getString("id_currency"));
                    currency.setName(nodo.getString("name"));
                    currency.setSign(nodo.getString("sign"));
                    // `active` and `conversion_rate` are kept as strings, and `currenciesChanged`
                    // compares them as strings.
                    currency.setActive(nodo.getString("active"));
                    currency.setRate(nodo.getString("conversion_rate"));
                    currencies.add(currency);
                }

                return true;
            } else {
                System.out.println("GET request not worked");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            httpURLConnection.disconnect();
        }

        return false;
    }

    /**
     * Sends a form-encoded POST whose body carries the language code, for example
     * "idioma=english", and expects a "units" array in the reply.
     */
    private boolean fetchUnits() throws IOException {
        try {
            URL url = new URL(context.getString(R.string.URL_UNIDADES));
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            OutputStream outputStream = null;

            // Obtiene código del idioma para utilizar en parámetro.
            String lang = languageCode();

            Uri.Builder builder = new Uri.Builder().appendQueryParameter("idioma", lang);
            String query = builder.build().getEncodedQuery();
            outputStream = httpURLConnection.getOutputStream();
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            bufferedWriter.write(query);
            bufferedWriter.flush();
            bufferedWriter.close();
            outputStream.close();
            httpURLConnection.connect();

            int responseCode = httpURLConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String line;
                StringBuffer response = new StringBuffer();

                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                br.close();

                JSONObject jsonRespuesta = new JSONObject(response.toString());
                JSONArray jsonArray = jsonRespuesta.getJSONArray("units");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject nodo = jsonArray.getJSONObject(i);
                    QuantityUnit unit = new QuantityUnit();
                    unit.setId(nodo.getString("id_unit"));
                    unit.setName(nodo.getString("name"));
                    unit.setShortName(nodo.getString("short_name"));
                    units.add(unit);
                }

                return true;

            } else {
                System.out.println("GET request not worked");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    // Obtiene el código de idioma registrado en el objeto AppState.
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

    /// Guarda Información
    private void saveCurrencies() {
        // Any exception, including one from the database, is logged and swallowed, so the unit and
        // carrier saves still run afterwards.
        try {
            // The table is rewritten only when the downloaded list differs from the stored one.
            if (currenciesChanged()) {
                // Rows are removed before the new ones are inserted; if an insert throws, the rows
                // written so far remain and the exception is only logged.
                database.clearCurrencies();
                for (Currency currency : currencies) {
                    database.insertCurrency(currency.getId(), currency.getName(), currency.getSign(), currency.getActive(), currency.getRate());
                }
            }
        } catch (Exception e) {
            Log.e("ObtenCatalogosTask", "guardaMonedasEnBD: " + e.getMessage());
        }
    }

    /**
     * Compares the stored and downloaded lists position by position, so order matters. Stored ids
     * ["1","2"] against downloaded ["2","1"] differ at index 0 and return true. A length
     * difference returns true at once, and two empty lists return false.
     */
    private boolean currenciesChanged() {
        ArrayList<Currency> oldCurrencies = new ArrayList<>();

        // The empty list created above is replaced straight away by the database read.
        oldCurrencies = database.getCurrencies();

        boolean needsUpdate = false;

        if (oldCurrencies.size() == currencies.size()) {
            // The loop keeps going after a mismatch; the result is the same, since `needsUpdate`
            // never goes back to false.
            for (int i = 0; i < oldCurrencies.size(); i++) {
                if (!currencies.get(i).getName().equals(oldCurrencies.get(i).getName())) {
                    needsUpdate = true;
                }
                if (!currencies.get(i).getSign().equals(oldCurrencies.get(i).getSign())) {
                    needsUpdate = true;
                }
                if (!currencies.get(i).getId().equals(oldCurrencies.get(i).getId())) {
                    needsUpdate = true;
                }
                if (!currencies.get(i).getActive().equals(oldCurrencies.get(i).getActive())) {
                    needsUpdate = true;
                }
                if (!currencies.get(i).getRate().equals(oldCurrencies.get(i).getRate())) {
                    needsUpdate = true;
                }
            }
        }
        else
        {
            needsUpdate = true;
        }

        return needsUpdate;
    }

    /**
     * Same compare-then-replace pattern as `saveCurrencies`, applied to units (id, name, short
     * name).
     */
    private void saveUnits() {
        try {
            if (unitsChanged()) {
                database.clearUnits();
                for (QuantityUnit unit : units) {
                    database.insertUnit(unit.getId(), unit.getName(), unit.getShortName());
                }
            }
        } catch (Exception e) {
            Log.e("ObtenCatalogosTask", "guardaMonedasEnBD: " + e.getMessage());
        }
    }

    /**
     * Position-by-position comparison of id, name and short name; a size difference alone forces
     * an update.
     */
    private boolean unitsChanged() {
        ArrayList<QuantityUnit> oldUnits = new ArrayList<>();

        oldUnits = database.getUnits();

        boolean needsUpdate = false;

        if (oldUnits.size() == units.size()) {
            for (int i = 0; i < oldUnits.size(); i++) {
                if (!units.get(i).getName().equals(oldUnits.get(i).getName())) {
                    needsUpdate = true;
                }
                if (!units.get(i).getId().equals(oldUnits.get(i).getId())) {
                    needsUpdate = true;
                }
                if (!units.get(i).getShortName().equals(oldUnits.get(i).getShortName())) {
                    needsUpdate = true;
                }
            }
        } else {
            needsUpdate = true;
        }

        return needsUpdate;
    }

    /**
     * Compares id, API key, timeout, language, theme and the enabled flag position by position. A
     * length mismatch always means an update.
     */
    private boolean carriersChanged() {
        // The fields actually compared are id, name, description, url, image and the enabled
        // boolean.
        ArrayList<Carrier> oldCarriers;

        oldCarriers = database.getCarriers();

        boolean needsUpdate = false;

        if (oldCarriers.size() == carriers.size()) {
            for (int i = 0; i < oldCarriers.size(); i++) {
                if (!carriers.get(i).getId().equals(oldCarriers.get(i).getId())) {
                    needsUpdate = true;
                }
                if (!carriers.get(i).getName().equals(oldCarriers.get(i).getName())) {
                    needsUpdate = true;
                }
                if (!carriers.get(i).getDescription().equals(oldCarriers.get(i).getDescription())) {
                    needsUpdate = true;
                }
                if (!carriers.get(i).getUrl().equals(oldCarriers.get(i).getUrl())) {
                    needsUpdate = true;
                }
                if (!carriers.get(i).getImage().equals(oldCarriers.get(i).getImage())) {
                    needsUpdate = true;
                }
                if (carriers.get(i).isEnabled() != oldCarriers.get(i).isEnabled()) {
                    needsUpdate = true;
                }
            }
        } else {
            needsUpdate = true;
        }

        return needsUpdate;
    }

    /**
     * Unlike the other fetches, a missing "carriers" key is tolerated: the inner catch leaves
     * `jsonArray` null, nothing is added, and the method still returns true. `saveCarriers` then
     * sees a size mismatch against any stored carriers and clears the table without inserting
     * anything.
     */
    private boolean fetchCarriers() throws IOException {
        HttpURLConnection httpURLConnection = null;

        try {
            URL url = new URL(context.getString(R.string.URL_GET_TRANSPORTISTAS));
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("GET");

            int responseCode = httpURLConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String line;
                StringBuffer response = new StringBuffer();

                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                br.close();

                JSONObject jsonRespuesta = new JSONObject(response.toString());
                JSONArray jsonArray = null;

                try {
                    jsonArray = jsonRespuesta.getJSONArray("carriers");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jsonArray != null) {

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject nodo = jsonArray.getJSONObject(i);

                        Carrier carrier = new Carrier();
                        carrier.setId(nodo.getString("id_carrier"));
                        carrier.setName(nodo.getString("name_carrier"));
                        carrier.setDescription(nodo.getString("description_carrier"));
                        carrier.setImage(nodo.getString("image_path"));
                        carrier.setUrl(nodo.getString("url_carrier"));
                        // The "active" string is parsed as an int, so "0" gives false and "1"
                        // gives true. A non-numeric value throws `NumberFormatException`, which is
                        // not a `JSONException`; it passes through the finally block, and
                        // `executeRequest` turns it into false.
                        carrier.setEnabled(Integer.parseInt(nodo.getString("active")) != 0);

                        carriers.add(carrier);
                    }
                }

                return true;
            } else {
                System.out.println("GET request not worked");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            httpURLConnection.disconnect();
        }

        return false;
    }

    /**
     * Writes the enabled flag back as the integer 1 or 0, mirroring how `fetchCarriers` reads it.
     */
    private void saveCarriers() {

        try {
            if (carriersChanged()) {
                database.clearCarriers();
                int active;
                for (Carrier carrier : carriers) {
                    if (carrier.isEnabled()) {
                        active = 1;
                    } else {
                        active = 0;
                    }
                    database.insertCarrier(carrier.getId(), carrier.getName(), carrier.getDescription(), carrier.getUrl(), carrier.getImage(), active);
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("ObtenCatalogosTask", "guardaTransportistasEnBD: "+ex.getMessage());
        }
    }

/// Notificación y Estados
	 protected Boolean executeRequest(Void... params) {

		boolean requestSuccess = false;
		
		try
		{
			requestSuccess = fetchCurrencies();

			if (!requestSuccess)
			{
				return false;
			}

			requestSuccess = fetchUnits();

			if (!requestSuccess)
			{
				return false;
			}

            requestSuccess = fetchCarriers();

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
	 /**
	  * Runs on the UI thread, so the database reads and writes in the save methods happen on the
	  * main thread. Each save has its own try/catch, so a failure in one does not stop the next.
	  */
	 protected void notifyResult(Boolean success) {
		 runningTask = null;

		 if(success)
		 {
             saveCurrencies();
             saveUnits();
             saveCarriers();
		 }
		 else
		 {

			 // On failure nothing is saved, and the database keeps the previous catalogs.
			 Toast.makeText(context, context.getString(R.string.intente_de_nuevo), Toast.LENGTH_LONG).show();
		 }
}

	 @Override
	 protected void onPostExecute(Boolean success) {
		 notifyResult(success);
}
	 @Override
	 protected Boolean doInBackground(Void... params) {
		 return executeRequest(params);
}
	 
	 /**
	  * When the task is cancelled, `AsyncTask` skips `onPostExecute`, so neither the saves nor the
	  * toast happen.
	  */
	 @Override
		protected void onCancelled() {
			runningTask = null;
	}

}
