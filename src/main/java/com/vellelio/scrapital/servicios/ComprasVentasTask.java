package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.adapters.PurchaseHistoryAdapter;
import com.vellelio.scrapital.adapters.SalesHistoryAdapter;
import com.vellelio.scrapital.model.PurchaseHistoryEntry;
import com.vellelio.scrapital.model.SaleHistoryEntry;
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
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task that POSTs the user id and language, then parses the "purchases" and "sales"
 * arrays. On the UI thread it fills the sales grid given here and the purchases grid held in
 * AppState. The result is true only for an HTTP 200 reply whose two arrays both parse.
 */
public class ComprasVentasTask extends AsyncTask<Void, Void, Boolean> {
    Context context = null;
    private ComprasVentasTask comprasVentasTask = null;
    private ArrayList<PurchaseHistoryEntry> purchasedItems = new ArrayList<>();
    private ArrayList<SaleHistoryEntry> soldItems = new ArrayList<>();
    AppState session = AppState.getInstance();

    private GridView gridSold = null;
    private RelativeLayout emptyView = null;

    public ComprasVentasTask(Context context, GridView grid, RelativeLayout empty) {
        this.context = context;
        gridSold = grid;
        emptyView = empty;
    }

    private void mostrarVenidos() {
        gridSold.setAdapter(new SalesHistoryAdapter(context, soldItems));
    }

    private void mostrarCompradas() {
        session.getPurchasesGrid().setAdapter(new PurchaseHistoryAdapter(context, purchasedItems));
    }

    /**
     * Returns false on a non-200 reply, or when a key is missing or the JSON is malformed.
     * IOException propagates to doInBackground, which also turns it into false. One entry missing
     * a key aborts the whole parse, though entries added before it stay in the lists.
     */
    private boolean ObtenData() throws IOException {
        try {
            String urlEncodStmts = context.getString(R.string.URL_COMPRAS_VENTAS_RECIENTES);
            URL url = new URL(urlEncodStmts);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            //Definimos variables a pasar por metodo POST
            String idioma =  "spanish";
            String mkt = session.getLocale();
            // Only "es_MX" and "en_US" are recognised; every other locale falls back to "spanish".
            // For example "en_US" gives "english" and "fr_FR" gives "spanish". A null locale
            // throws NullPointerException here, which doInBackground reports as false.
            switch (mkt){
                case "es_MX":
                    idioma =  "spanish";
                    break;
                case "en_US":
                    idioma =  "english";
                    break;
                default:
                    idioma =  "spanish";
                    break;
            }

            // Sent as a form-encoded body, for example "id_user=42&idioma=english". Uri.Builder
            // percent-encodes each value.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("id_user", session.getUserId())
                    .appendQueryParameter("idioma", idioma);
            String parametros = builder.build().getEncodedQuery();
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(parametros);
            writer.flush();
            writer.close();
            os.close();

            // getOutputStream has already opened the connection, so the request is sent by this
            // point. getResponseCode is the call that waits for the reply.
            urlConnection.connect();
            int responseCode=urlConnection.getResponseCode();
            if(responseCode== HttpURLConnection.HTTP_OK){
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuffer sb = new StringBuffer("");
                String line="";
                // readLine drops line breaks and the lines are joined with nothing between them.
                // JSON still parses because a newline can only be whitespace between tokens.
                while((line = in.readLine()) != null) {
                    sb.append(line);
                }

                in.close();
                JSONObject jsonObj = new JSONObject(sb.toString());
                // Both "purchases" and "sales" must be present as arrays, otherwise getJSONArray
                // throws and the task reports failure.
                JSONArray comprasJson = jsonObj.getJSONArray("purchases");
                int iterador;

                for(iterador=0; iterador < comprasJson.length(); iterador++)
                {

                    JSONObject c = comprasJson.getJSONObject(iterador);
                    PurchaseHistoryEntry result = new PurchaseHistoryEntry();
                    result.setIdSell(c.getString("id_sell"));
                    result.setIdPublishing(c.getString("id_publishing"));
                    result.setIdUserBuyer(c.getString("id_user_buyer"));
                    result.setIdUserSeller(c.getString("id_user_seller"));
                    result.setDatetime(c.getString("datetime"));
                    result.setPrice(c.getString("price"));
                    result.setSeller(c.getString("seller"));
                    result.setBuyer(c.getString("buyer"));
                    result.setSign(c.getString("sign"));
                    result.setCurrency(c.getString("currency") );
                    result.setUnit(c.getString("unit"));
                    result.setAuctionCurrencySign(c.getString("auction_currency_sign"));
                    result.setAuctionCurrency(c.getString("auction_currency"));
                    result.setAuctionUnitShortName(c.getString("auction_unit_short_name"));
                    result.setDirectSellingPrice(c.getString("direct_selling_price"));
                    result.setPublicationType(c.getString("publication_type"));
                    result.setTitlePublishing(c.getString("title_publishing"));
                    result.setImg1(c.getString("img1"));
                    result.setImg2(c.getString("img2"));
                    result.setImg3(c.getString("img3"));
                    result.setImg4(c.getString("img4"));
                    // Keys are matched exactly as written. Respelling "seller_atention" or
                    // "buyer_comunication" makes every lookup throw.
                    result.setSellerAttention(c.getString("seller_atention"));
                    result.setSellerDelivery(c.getString("seller_delivery"));
                    result.setSellerProduct(c.getString("seller_product"));
                    result.setBuyerCommunication(c.getString("buyer_comunication"));
                    result.setBuyerPayment(c.getString("buyer_payment"));
                    // Unlike the sales loop, purchases do not read seller_comment2, so its absence
                    // does not fail this loop.
                    result.setSellerComment1(c.getString("seller_comment1"));
                    result.setBuyerComment1(c.getString("buyer_comment1"));
                    result.setBuyerComment2(c.getString("buyer_comment2"));
                    result.setCatLang(c.getString("cat_lang"));
                    purchasedItems.add(result);
                }

                JSONArray ventasJson = jsonObj.getJSONArray("sales");
                for(iterador=0; iterador < ventasJson.length(); iterador++)
                {

                    JSONObject c = ventasJson.getJSONObject(iterador);
                    SaleHistoryEntry result = new SaleHistoryEntry();
                    result.setIdSell(c.getString("id_sell"));
                    result.setIdPublishing(c.getString("id_publishing"));
                    result.setIdUserBuyer(c.getString("id_user_buyer"));
                    result.setIdUserSeller(c.getString("id_user_seller"));
                    result.setDatetime(c.getString("datetime"));
                    result.setPrice(c.getString("price"));
                    result.setSeller(c.getString("seller"));
                    result.setBuyer(c.getString("buyer"));
                    result.setSign(c.getString("sign"));
                    result.setCurrency(c.getString("currency") );
                    result.setUnit(c.getString("unit"));
                    result.setAuctionCurrencySign(c.getString("auction_currency_sign"));
                    result.setAuctionCurrency(c.getString("auction_currency"));
                    result.setAuctionUnitShortName(c.getString("auction_unit_short_name"));
                    result.setDirectSellingPrice(c.getString("direct_selling_price"));
                    result.setPublicationType(c.getString("publication_type"));
                    result.setTitlePublishing(c.getString("title_publishing"));
                    result.setImg1(c.getString("img1"));
                    result.setImg2(c.getString("img2"));
                    result.setImg3(c.getString("img3"));
                    result.setImg4(c.getString("img4"));
                    result.setSellerAttention(c.getString("seller_atention"));
                    result.setSellerDelivery(c.getString("seller_delivery"));
                    result.setSellerProduct(c.getString("seller_product"));
                    result.setBuyerCommunication(c.getString("buyer_comunication"));
                    result.setBuyerPayment(c.getString("buyer_payment"));
                    result.setSellerComment1(c.getString("seller_comment1"));
                    result.setSellerComment2(c.getString("seller_comment2"));
                    result.setBuyerComment1(c.getString("buyer_comment1"));
                    result.setBuyerComment2(c.getString("buyer_comment2"));
                    result.setCatLang(c.getString("cat_lang"));
                    soldItems.add(result);
                }
                // Runs on the background thread and hands over the list unsorted. Sorting happens
                // later, in onPostExecute.
                session.setSales(soldItems);//pasamos los items a sesion//

            }else{
                System.out.println("POST request not worked");
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        // Any exception, including a network IOException, becomes false so onPostExecute shows the
        // retry toast.
        try {
            if (!ObtenData()) {
                return false;
            }

        } catch (Exception exception) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        comprasVentasTask = null;

        if (success) {
            if(gridSold != null) {
                // With no sales the placeholder is shown and session offers keep their previous
                // value.
                if( soldItems.size() == 0 ){
                    gridSold.setVisibility(View.INVISIBLE);
                    emptyView.setVisibility(View.VISIBLE);
                }else{
                    session.setListedSales(soldItems);
                    gridSold.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.INVISIBLE);
                    // Sorted before the adapter is built so the grid shows the ordered list;
                    // SaleHistoryEntry must be Comparable.
                    Collections.sort(soldItems);//Ordenamos el Arreglo//
                    mostrarVenidos();
                }
            }

            // Grid, routes container and empty layout all come from AppState. The empty layout is visible
            // only when there are no purchases.
            if(session.getPurchasesGrid() != null) {
                if( purchasedItems.size() == 0 ){
                    session.getPurchasesGrid().setVisibility(View.INVISIBLE);
                    session.getRoutesContainer().setVisibility(View.INVISIBLE);
                    session.getEmptyLayout().setVisibility(View.VISIBLE);
                }else{
                    session.setPurchases(purchasedItems);
                    session.getPurchasesGrid().setVisibility(View.VISIBLE);
                    session.getRoutesContainer().setVisibility(View.VISIBLE);
                    session.getEmptyLayout().setVisibility(View.INVISIBLE);
                    Collections.sort(purchasedItems);
                    mostrarCompradas();
                }
            }
        } else {
            // The task name is appended to the message to tell which request failed.
            Toast.makeText(this.context,this.context.getString(R.string.intente_de_nuevo) + "ObtenComprasVentasTask", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCancelled() {
        comprasVentasTask = null;
    }
}
