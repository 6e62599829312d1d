/*
 * Shows three marketplace tiles (services, products and foundations) and opens MarketplaceActivity
 * with a matching type extra, but only if the background category fetch reported a category for
 * that tile. Otherwise a tap shows a toast. onCreateView starts two tasks. MarketCategoriesTask is
 * given this fragment as its ResultCallback, and its onListResult sets the three flags that the
 * click listeners read. CreditsFetchTask posts the user id and stores the returned balance in the
 * shared AppState. Of the callbacks, only onListResult does any work.
 */
package com.vellelio.scrapital;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.vellelio.scrapital.listeners.ResultCallback;
import com.vellelio.scrapital.model.PurchasableMap;
import com.vellelio.scrapital.model.Publication;
import com.vellelio.scrapital.servicios.MarketCategoriesTask;
import com.vellelio.scrapital.state.AppState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class MarketPreFragment extends Fragment implements ResultCallback {
    /**
     * Singleton state shared with other screens. CreditsFetchTask reads the user id from it and
     * writes the credit balance back.
     */
    AppState dataManager = AppState.getInstance();
    Context context = null;
    MarketCategoriesTask categoriesTask = null;
    CreditsFetchTask creditsTask = null;
    /**
     * The three flags start false and are only ever set to true, by onListResult. Until that
     * result arrives, or if it fails, every tile tap shows the toast.
     */
    private boolean hasProducts = false;
    private boolean hasServices = false;
    private boolean hasFoundations = false;

    private ResultCallback listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup contenedor, Bundle savedInstanceState) {
        View view = null;
        // Any exception during setup is only logged. If inflation itself fails, the method returns
        // null.
        try{
            context = this.getActivity();
            view = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.activity_marketplace_pre, null);
            RelativeLayout services = (RelativeLayout)view.findViewById(R.id.lyfondo1);
            RelativeLayout products = (RelativeLayout)view.findViewById(R.id.lyfondo2);
            RelativeLayout foundation = (RelativeLayout)view.findViewById(R.id.lyfondo3);

            services.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is read at tap time, so a tap made before the category task
                    // finishes sees false even when the category exists.
                    if (hasServices) {
                        Intent in = new Intent(context, MarketplaceActivity.class);
                        in.putExtra("MARKETPLACE_TIPO", "SERVICIOS");
                        context.startActivity(in);
                    } else
                        Toast.makeText(context,
                                getString(R.string.txt_no_articulos_market),
                                Toast.LENGTH_SHORT)
                                .show();
                }
            });

            products.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (hasProducts) {
                        Intent in = new Intent(context, MarketplaceActivity.class);
                        in.putExtra("MARKETPLACE_TIPO", "PRODUCTOS");
                        context.startActivity(in);
                    }
                    else
                        Toast.makeText(context,
                                getString(R.string.txt_no_articulos_market),
                                Toast.LENGTH_SHORT)
                                .show();
                }
            });

            foundation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (hasFoundations) {
                        Intent in = new Intent(context, MarketplaceActivity.class);
                        in.putExtra("MARKETPLACE_TIPO", "FUNDACIONES");
                        context.startActivity(in);
                    } else
                        Toast.makeText(context,
                                getString(R.string.txt_no_articulos_market),
                                Toast.LENGTH_SHORT)
                                .show();
                }
            });
            // The fragment registers itself so that the category task's list result reaches
            // onListResult below.
            listener=this;
            // A new task starts on every onCreateView, so a recreated view fetches again. The
            // flags are not reset, so results from earlier fetches still count.
            categoriesTask = new MarketCategoriesTask(context, listener);
            categoriesTask.execute((Void) null);
            //Obtener credititos de usuario
            creditsTask = new CreditsFetchTask(context, dataManager.getUserId());
            creditsTask.execute((Void) null);
        }catch(Exception e){
            Log.e("MarketPreFragment", "onCreateView: error " + e.getMessage());
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

        }catch(Exception e){
            e.printStackTrace();
        }
    }



    /**
     * This empty callback, like the others below except onListResult, receives nothing that this
     * screen uses.
     */
    @Override
    public void onPublicationResult(boolean success, Publication publi) {

    }

    @Override
    public void onMessageResult(boolean success, String mensaje) {

    }

    @Override
    public void onMapsResult(boolean success, ArrayList<PurchasableMap> ofertas) {

    }

    @Override
    public void onListResult(boolean success, ArrayList<String> lista, Object model) {

        // Ids map to tiles: "1", "2" and "3" set hasProducts, "4", "5" and "7" set hasServices,
        // and "6" sets hasFoundations. For example, ["2","6"] enables products and foundations but
        // leaves services false. Unlisted ids such as "8" are ignored, and a failed result changes
        // nothing.
        if (success) {
            for (String id : lista) {
                //Productos
                if (id.equals("1") || id.equals("2") || id.equals("3"))
                    this.hasProducts = true;
                //Servicios
                if (id.equals("4") || id.equals("5") || id.equals("7"))
                    this.hasServices = true;
                //Fundaciones
                if (id.equals("6"))
                    this.hasFoundations = true;
            }
        }
    }

    @Override
    public void onPublicationListResult(boolean success, boolean blocked, ArrayList<Publication> articulos) {

    }

    @Override
    public void onDone(boolean success) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try{
            super.onActivityCreated(savedInstanceState);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Hides any soft keyboard still open when this screen appears. If getView() is null
            // the call throws, and the catch only prints the trace.
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * An inner, non-static class, so it can reach the enclosing fragment's dataManager to store
     * the balance.
     */
    class CreditsFetchTask extends AsyncTask<Void, Void, Boolean> {
        Context context=null;
        CreditsFetchTask pendingTask=null;
        private String userId;

        public CreditsFetchTask(Context context, String userId) {
            this.context = context;
            this.userId = userId;
        }

        /**
         * fetchCredits catches its own exceptions, so the only way to get false here is an
         * exception escaping it.
         */
        protected Boolean doInBackground(Void... params) {
            try {
                fetchCredits();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Posts a form body of id_user=<userId> to the configured URL and joins the response
         * lines. It strips every double quote and maps a literal null to "0". For example, a body
         * of "150" in quotes is stored as 150, and null is stored as 0.
         */
        public void fetchCredits() {
            Boolean result=false;
            BufferedReader entrada = null;
            try {

                URL url = new URL(context.getString(R.string.URL_OBTENER_CREDITOS_USUARIO));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Timeouts are a 10-second read and a 15-second connect. A timeout throws, and the
                // exception is logged below, leaving the stored balance unchanged.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Uri.Builder is used only to URL-encode the user id into the "id_user=..." query
                // string that is written as the POST body.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_user", userId);
                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

                // Any status other than 200 returns before reading, so the previously stored
                // balance stays.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    System.out.println("POST request not worked");
                    return;
                }
                entrada = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                // Lines are appended without separators, so a multi-line body becomes one
                // continuous string.
                StringBuffer buffer = new StringBuffer();
                String linea;

                while ((linea=entrada.readLine())!=null) buffer.append(linea);

                entrada.close();

                if (buffer != null) {
                    String jsonResponse = buffer.toString().replace("\"", "");

                    if (jsonResponse.equals("null"))
                        jsonResponse = "0";

                    // The value is stored as a string without numeric parsing, so a non-numeric
                    // body is kept as it is.
                    dataManager.setCreditBalance(jsonResponse.toString());
                    result=true;
                }

            } catch (Exception e) {
                Log.e("obtenerCreditosTask", "callObtenerCreditosUsuario: error " + e.getMessage());
            }finally {
                try {
                    if(entrada!=null)
                        entrada.close();
                } catch (Exception  e) {
                    Log.e("obtenerCreditosTask", "callObtenerCreditosUsuario: " + e.getMessage());
                }
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Boolean result) {
            pendingTask = null;
        }

        @Override
        protected void onCancelled() {
            pendingTask = null;
        }
    }
}
