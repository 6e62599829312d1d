/*
 * Fetches the signed-in user's recent purchases and sales in one POST request and shows each list
 * in its own grid, or an empty-state layout when a list has none. doInBackground runs ObtenData
 * off the UI thread. ObtenData sends the user id and a language name, parses the "purchases" and
 * "sales" arrays into the purchasedItems and soldItems fields, and reports whether every step
 * succeeded. onPostExecute then runs on the UI thread, sorts each non-empty list, hands it to
 * AppState and binds an adapter. The sales grid comes from the constructor, while the purchases
 * views are read from AppState and are only touched when AppState returns a purchases grid.
 */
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

public class ComprasVentasTask extends AsyncTask<Void, Void, Boolean> {
    Context context = null;
    private ComprasVentasTask comprasVentasTask = null;
    /**
     * Filled by ObtenData in the background and read by onPostExecute on the UI thread. An
     * AsyncTask instance executes at most once, so these lists never collect entries from two
     * requests.
     */
    private ArrayList<PurchaseHistoryEntry> purchasedItems = new ArrayList<>();
    private ArrayList<SaleHistoryEntry> soldItems = new ArrayList<>();
    AppState session = AppState.getInstance();

    private GridView gridSold = null;
    private RelativeLayout emptyView = null;

    /**
     * grid and empty belong to the sales list only, since the purchases views come from AppState.
     * A null grid skips every sales view update.
     */
    public ComprasVentasTask(Context context, GridView grid, RelativeLayout empty) {
        this.context = context;
        gridSold = grid;
        emptyView = empty;
    }

    /**
     * Called only after soldItems has been sorted, so the adapter is built on the final order.
     */
    private void mostrarVendidos() {
        gridSold.setAdapter(new SalesHistoryAdapter(context, soldItems));
    }

    private void mostrarCompradas() {
        session.getPurchasesGrid().setAdapter(new PurchaseHistoryAdapter(context, purchasedItems));
    }

    /**
     * Returns true only when the server answers HTTP 200 and both arrays parse with every key
     * present. A non-200 code or any JSONException returns false. An IOException from connecting,
     * writing or reading propagates to doInBackground, which also turns it into false.
     */
    private boolean ObtenData() throws IOException {
        try {
            URL url = new URL(context.getString(R.string.URL_COMPRAS_VENTAS_RECIENTES));
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

            // Connecting may take up to 15 s and each read up to 10 s. Exceeding either raises an
            // IOException, which ends the task with false.
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            //Definimos variables a pasar por metodo POST
            String idioma =  "spanish";
            // Maps the session locale to the language name the server expects. For example,
            // "en_US" gives "english", while "es_MX" or any other value such as "fr_FR" gives
            // "spanish". A null locale makes the String switch throw NullPointerException, which
            // doInBackground also reports as false.
            switch (session.getLocale()){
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

            // Builds a form-encoded body, percent-encoded by Uri.Builder. For example, a user id
            // of 42 with English gives "id_user=42&idioma=english".
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("id_user", session.getUserId())
                    .appendQueryParameter("idioma", idioma);
            String parametros = builder.build().getEncodedQuery();
            // The body is written in full and closed before getResponseCode, which waits for the
            // server's reply.
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(parametros);
            writer.flush();
            writer.close();
            os.close();

            urlConnection.connect();
            int responseCode=urlConnection.getResponseCode();
            if(responseCode== HttpURLConnection.HTTP_OK){
                // readLine drops line breaks, so the lines are joined directly. JSON tolerates
                // this between tokens.
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuffer sb = new StringBuffer("");
                String line="";
                while((line = in.readLine()) != null) {
                    sb.append(line);
                }

                in.close();
                JSONObject jsonObj = new JSONObject(sb.toString());
                // A missing "purchases" or "sales" array, or a missing key in any entry, throws
                // JSONException and fails the whole task, even if earlier entries were already
                // added.
                JSONArray comprasJson = jsonObj.getJSONArray("purchases");
                int iterador;

                // Each field is read with getString, so every key must be present under the
                // server's exact spelling, such as "seller_atention" and "buyer_comunication".
                for(iterador=0; iterador < comprasJson.length(); iterador++)
                {

                    JSONObject item = comprasJson.getJSONObject(iterador);
                    PurchaseHistoryEntry purchase = new PurchaseHistoryEntry();
                    purchase.setIdSell(item.getString("id_sell"));
                    purchase.setIdPublishing(item.getString("id_publishing"));
                    purchase.setIdUserBuyer(item.getString("id_user_buyer"));
                    purchase.setIdUserSeller(item.getString("id_user_seller"));
                    purchase.setDatetime(item.getString("datetime"));
                    purchase.setPrice(item.getString("price"));
                    purchase.setSeller(item.getString("seller"));
                    purchase.setBuyer(item.getString("buyer"));
                    purchase.setSign(item.getString("sign"));
                    purchase.setCurrency(item.getString("currency") );
                    purchase.setUnit(item.getString("unit"));
                    purchase.setAuctionCurrencySign(item.getString("auction_currency_sign"));
                    purchase.setAuctionCurrency(item.getString("auction_currency"));
                    purchase.setAuctionUnitShortName(item.getString("auction_unit_short_name"));
                    purchase.setDirectSellingPrice(item.getString("direct_selling_price"));
                    purchase.setPublicationType(item.getString("publication_type"));
                    purchase.setTitlePublishing(item.getString("title_publishing"));
                    purchase.setImg1(item.getString("img1"));
                    purchase.setImg2(item.getString("img2"));
                    purchase.setImg3(item.getString("img3"));
                    purchase.setImg4(item.getString("img4"));
                    purchase.setSellerAttention(item.getString("seller_atention"));
                    purchase.setSellerDelivery(item.getString("seller_delivery"));
                    purchase.setSellerProduct(item.getString("seller_product"));
                    purchase.setBuyerCommunication(item.getString("buyer_comunication"));
                    purchase.setBuyerPayment(item.getString("buyer_payment"));
                    purchase.setSellerComment1(item.getString("seller_comment1"));
                    purchase.setBuyerComment1(item.getString("buyer_comment1"));
                    purchase.setBuyerComment2(item.getString("buyer_comment2"));
                    purchase.setCatLang(item.getString("cat_lang"));
                    purchasedItems.add(purchase);
                }

                JSONArray ventasJson = jsonObj.getJSONArray("sales");
                // Sale entries read the same keys as purchases plus "seller_comment2", so a sale
                // lacking that key fails the request.
                for(iterador=0; iterador < ventasJson.length(); iterador++)
                {

                    JSONObject item = ventasJson.getJSONObject(iterador);
                    SaleHistoryEntry sale = new SaleHistoryEntry();
                    sale.setIdSell(item.getString("id_sell"));
                    sale.setIdPublishing(item.getString("id_publishing"));
                    sale.setIdUserBuyer(item.getString("id_user_buyer"));
                    sale.setIdUserSeller(item.getString("id_user_seller"));
                    sale.setDatetime(item.getString("datetime"));
                    sale.setPrice(item.getString("price"));
                    sale.setSeller(item.getString("seller"));
                    sale.setBuyer(item.getString("buyer"));
                    sale.setSign(item.getString("sign"));
                    sale.setCurrency(item.getString("currency") );
                    sale.setUnit(item.getString("unit"));
                    sale.setAuctionCurrencySign(item.getString("auction_currency_sign"));
                    sale.setAuctionCurrency(item.getString("auction_currency"));
                    sale.setAuctionUnitShortName(item.getString("auction_unit_short_name"));
                    sale.setDirectSellingPrice(item.getString("direct_selling_price"));
                    sale.setPublicationType(item.getString("publication_type"));
                    sale.setTitlePublishing(item.getString("title_publishing"));
                    sale.setImg1(item.getString("img1"));
                    sale.setImg2(item.getString("img2"));
                    sale.setImg3(item.getString("img3"));
                    sale.setImg4(item.getString("img4"));
                    sale.setSellerAttention(item.getString("seller_atention"));
                    sale.setSellerDelivery(item.getString("seller_delivery"));
                    sale.setSellerProduct(item.getString("seller_product"));
                    sale.setBuyerCommunication(item.getString("buyer_comunication"));
                    sale.setBuyerPayment(item.getString("buyer_payment"));
                    sale.setSellerComment1(item.getString("seller_comment1"));
                    sale.setSellerComment2(item.getString("seller_comment2"));
                    sale.setBuyerComment1(item.getString("buyer_comment1"));
                    sale.setBuyerComment2(item.getString("buyer_comment2"));
                    sale.setCatLang(item.getString("cat_lang"));
                    soldItems.add(sale);
                }
                // Sales reach AppState here, in the background step, whether the list is empty or
                // not and before onPostExecute sorts it.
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
                // An empty list hides the grid and shows the empty view, and AppState's listed
                // sales are left unchanged.
                if( soldItems.size() == 0 ){
                    gridSold.setVisibility(View.INVISIBLE);
                    emptyView.setVisibility(View.VISIBLE);
                }else{
                    session.setListedSales(soldItems);
                    gridSold.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.INVISIBLE);
                    // Collections.sort compiles only because SaleHistoryEntry is Comparable, and
                    // its compareTo sets the order shown.
                    Collections.sort(soldItems);//Ordenamos el Arreglo//
                    mostrarVendidos();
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
                    // Purchases reach AppState only here. They are stored only when the list is
                    // non-empty and a purchases grid exists, unlike sales, which ObtenData stores
                    // on every successful parse.
                    session.setPurchases(purchasedItems);
                    session.getPurchasesGrid().setVisibility(View.VISIBLE);
                    session.getRoutesContainer().setVisibility(View.VISIBLE);
                    session.getEmptyLayout().setVisibility(View.INVISIBLE);
                    Collections.sort(purchasedItems);
                    mostrarCompradas();
                }
            }
        } else {
            // On failure no view changes. The task name is appended directly after the retry text
            // with no separator, so the toast names the request that failed.
            Toast.makeText(this.context,this.context.getString(R.string.intente_de_nuevo) + "ObtenComprasVentasTask", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCancelled() {
        comprasVentasTask = null;
    }
}
