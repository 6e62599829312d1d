/*
 * Fetches a count of questions for the session's user by posting the user id to the URL held in
 * the app's string resources, then shows the count in the given TextView. The work runs on the
 * AsyncTask background thread: doInBackground calls procesar, which calls
 * consultarNumeroPreguntas. That method stores the reply's "questions" value in the
 * numeroPreguntas field. onPostExecute then runs mostrarResultado on the UI thread, which reads
 * that field only when the result is true. It copies the value into both the TextView and the
 * shared AppState, or shows a retry toast.
 */
package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.state.AppState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NumeroPreguntasTask extends AsyncTask<Void, Void, Boolean> {

	Context context = null;
    private NumeroPreguntasTask currentTask = null;
	private ArrayList<String> items = new ArrayList<String>();
	AppState sesion = AppState.getInstance();
	/**
	 * Set on the background thread and read in mostrarResultado after onPostExecute, so it is only
	 * used once the background step has finished.
	 */
	private String numeroPreguntas = null;
	private TextView textView = null;

	public NumeroPreguntasTask(Context context, TextView textView) 
    {
    	this.context = context;
    	this.textView = textView;
    }
	
	/**
	 * Returns true only when the status is 200, the body parses as JSON, "questions" is present
	 * and "success" is true. Any other outcome leaves false.
	 */
	private boolean consultarNumeroPreguntas()
	{
		boolean success = false;
		
		URL url;
		try 
		{
			url = new URL(context.getString(R.string.URL_OBTEN_NUMERO_PREGUNTAS));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.setReadTimeout(10000);
	        conn.setConnectTimeout(15000);
	        conn.setRequestMethod("POST");
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
	        
	        // The body is a single form-encoded pair, id_user=<value>, written as UTF-8.
	        Uri.Builder builder = new Uri.Builder()
	        .appendQueryParameter("id_user", sesion.getUserId());
	        String query = builder.build().getEncodedQuery();
	        
	        OutputStream os = conn.getOutputStream();
	        BufferedWriter writer = new BufferedWriter(
	                new OutputStreamWriter(os, "UTF-8"));
	        writer.write(query);
	        writer.flush();
	        writer.close();
	        os.close();
	        
	        conn.connect();
	        
	        BufferedReader in = null;
	        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) 
	        {
	        	in = new BufferedReader(
	            new InputStreamReader(conn.getInputStream()));
	        	
	        	StringBuffer sb = new StringBuffer();
	            String line;
	            
	            while ((line = in.readLine()) != null) 
	            {
	            	sb.append(line);
	            }
	               
	            in.close();
	            
	            try
				{
					//Parse the JSON string 
					JSONObject jsonReply = new JSONObject(sb.toString());
					
					// This is read before "success" is checked. If "questions" is missing,
					// getString throws and success stays false even when the server reported
					// success.
					numeroPreguntas = jsonReply.getString("questions");

					// A missing "success" key also throws JSONException and lands in the catch
					// below.
					if(jsonReply.getBoolean("success") == true)
					{
						success = true;
					}
				}
				catch(JSONException e)
				{
					success = false;
					Log.e("numeroPreguntasTask", "obtenerCreditos: No hay numero de preguntas");
				}
	        } 
	        else 
	        {
	        	System.out.println("POST request not worked");
	        }
	        
		} 
		catch (Exception e) 
		{
			// URL, connection and I/O errors end here with success still false.
			e.printStackTrace();
		}
		
		return success;
	}

    /**
     * Metodo principal que se mete en un hilo y consulta el numero de preguntas
     */
    protected Boolean procesar(Void... params) 
    {
    	boolean success = false;
    	
		try 
		{
			success = consultarNumeroPreguntas();
		}
		catch(Exception e)
		{	
			success = false;
		}
		
        return success;
    }

    /**
     * Metodo que muestra el numero de preguntas
     */
    protected void mostrarResultado(Boolean result) {
        currentTask = null;
        
        // The result comes from procesar, which always returns a non-null Boolean, so unboxing
        // here does not fail.
        if(result == true)
        {
        	textView.setText(numeroPreguntas);
        	sesion.setUnansweredQuestions(numeroPreguntas);
        }
        else
        {
        	// Shown for every failure, whether it came from the network, a non-200 status or a bad
        	// or negative reply.
        	Toast.makeText(context, context.getString(R.string.intente_de_nuevo), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) 
    {
        return procesar(params);
    }

    @Override
    protected void onCancelled() 
    {
        currentTask = null;
    }

    @Override
    protected void onPostExecute(Boolean result) 
    {
        mostrarResultado(result);
    }
}
