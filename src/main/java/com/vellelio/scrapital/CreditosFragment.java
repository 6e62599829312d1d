/*
 * Shows the user's credits: a grid of credit packages filled by CreditPackagesTask, and an
 * available-balance line filled by the inner ObtenerCreditosTask. Both tasks start from
 * onCreateView with the activity as context. The balance task posts the session's user id to a
 * configured URL, stores the answer in the shared session and writes the session balance into the
 * text view. A history button opens the credit-history screen when a network is available.
 */
package com.vellelio.scrapital;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.vellelio.scrapital.servicios.CreditPackagesTask;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.utilidades.NetworkUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class CreditosFragment extends android.support.v4.app.Fragment
{
	/**
	 * Null until onCreateView stores the activity here; the tasks and the history button use it.
	 */
	Context context;
    private TextView creditsText;
    AppState session = AppState.getInstance();
    private CreditPackagesTask creditsGridTask = null;
    private ObtenerCreditosTask obtenerCreditosTask = null;

	/**
	 * Gives the fragment an empty argument bundle; nothing in this class reads it.
	 */
	public static CreditosFragment newInstance()
	{
		CreditosFragment fragment = new CreditosFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public CreditosFragment()
	{
		// Required empty public constructor
		context = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View layout = null;
		
		try
		{
			context = getActivity();
			
		    LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		    layout = layoutInflater.inflate(R.layout.fragment_creditos, null);

            creditsText = (TextView) layout.findViewById(R.id.tvCreditosDisponibles);
		    GridView packagesGrid = (GridView) layout.findViewById(R.id.gridViewCreditos);

		    creditsGridTask = new CreditPackagesTask(context, packagesGrid);
		    creditsGridTask.execute( ((Void) null));

            // The session's user id at creation time is sent as id_user.
            obtenerCreditosTask = new ObtenerCreditosTask(context, session.getUserId());
            obtenerCreditosTask.execute( ((Void) null));

			Button btnHistorial = (Button) layout.findViewById(R.id.btnHistorial);

			btnHistorial.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (NetworkUtils.isNetworkAvailable(context))
                    {
                        Intent intent = new Intent(context, PantallaHistorialCreditos.class);

                        context.startActivity(intent);
                        // Runs only on the network-available path, after the history screen has
                        // been started.
                        session.setAmount("PANTALLAINFORMACION");
                    }
                    else
                    {
                        NetworkUtils.showNetworkError(context);
                    }
                }
            });

		} catch (Exception e)
		{
			Log.e("CreditosFragment", "onCreateView: error "+e.getMessage());
		}

		return layout;
	}
	
	/**
	 * super.onCreate runs inside a try, so a failure there is printed and not rethrown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Hides the soft keyboard once the activity exists. Errors, such as a null getView(), are
	 * printed.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		try
		{
			super.onActivityCreated(savedInstanceState);
			
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Inner, non-static task. It writes to the fragment's creditsText and stores the fetched
	 * balance in the shared session through setCreditBalance.
	 */
	class ObtenerCreditosTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Shadows the fragment's context field; the constructor's context is used to read the URL
         * string and the label resource.
         */
        Context context = null;
        ObtenerCreditosTask self = null;

        private String userId;

        // Constructor de la tarea
        public ObtenerCreditosTask(Context appContext, String userId)
        {
            this.context = appContext;
            this.userId = userId;
        }

        // Ejecución en segundo plano. Para evitar comprometer el UI
        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                callObtenerCreditosUsuario();
            } catch (Exception e)
            {
                return false;
            }

            return true;
        }

        /**
         * Sends id_user as a form-encoded POST body. On HTTP 200 it reads the whole reply, strips
         * double quotes, maps "null" to "0" and stores the result as the session balance. On any
         * other status, or on an exception, the session balance is left as it was.
         */
        public void callObtenerCreditosUsuario ()
        {
            Boolean correcto = false;

            URL url = null;
            HttpURLConnection connection = null;

            BufferedReader reader = null;

            try
            {
                String urlToConnect = context.getString(R.string.URL_OBTENER_CREDITOS_USUARIO);

                // 1. Creamos la url de conexión
                url = new URL(urlToConnect);

                // 2. Abrimos conexión
                connection = (HttpURLConnection) url.openConnection();

                // 3. Establecemos timeouts y método de acceso POST
                connection.setReadTimeout(10000 /*milliseconds*/);
                connection.setConnectTimeout(15000 /* milliseconds */);
                connection.setRequestMethod("POST");

                // 4. Habilitamos le método doInput y doOutput
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // 5.Preparamos los parametros y los añadimos en un objeto URI
                Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("id_user", this.userId);
                // The encoded query, for example id_user=42, is written as the request body, not
                // appended to the URL.
                String query = builder.build().getEncodedQuery();

                // 6. Enviamos los parámetros
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                // obtener respuesta
                connection.connect();

                // Preguntamos al HttpURLConnection si se conecto correctamente.
                // Si es asi, el servidor nos responderá con un HTTP_OK (código 200)
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    // obtuvo respuesta
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                }
                else
                {
                    // No conecto
                    System.out.println("POST request not worked");
                    return;
                }

                StringBuffer fila_respuesta= new StringBuffer();
                String newLine;

                // Lines are joined with no separator, so a reply split over lines becomes one
                // string.
                while ((newLine = reader.readLine()) != null)
                {
                    fila_respuesta.append(newLine);
                }

                reader.close();

                // Convertimos las respuesta a String
                if (fila_respuesta!=null)
                {
                    // Example: a reply of "150" in double quotes becomes 150, and a bare null
                    // reply becomes "0".
                    String balance = fila_respuesta.toString().replace("\"","");

                    if (balance.equals("null")) balance = "0";

                    session.setCreditBalance(balance.toString());

                    correcto = true;
                }

            } catch (Exception e)
            {
                Log.e("obtenerCreditosTask","callObtenerCreditosUsuario: error "+e.getMessage());
            }
            finally
            {
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    } catch (Exception e)
                    {
                        Log.e("obtenerCreditosTask","callObtenerCreditosUsuario: "+e.getMessage());
                    }
                }
            }
        }

        // Procesamiento después de la tarea
        @Override
        protected void onPostExecute(final Boolean success)
        {
            self = null;

            creditsText.setText(
            context.getResources().getString(R.string.txt_creditos_disponibles)
            +": "+
            session.getCreditBalance());
        }

        // Se ejecuta cuando la tarea es cancelada
        @Override
        protected void onCancelled()
        {
            self = null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
    }
}
