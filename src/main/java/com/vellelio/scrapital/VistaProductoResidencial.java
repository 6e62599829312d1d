/*
 * Shows one residential listing and runs the actions a user can take on it. onCreate reads the
 * SLUG, ID_PRODUCTO and SOY_VENDEDOR extras, binds the views and starts ProductResidentialViewTask
 * with this activity as its ResultCallback. onPublicationResult then picks the panels. An owner
 * sees either a republish panel (expired, or status "0") or the offers list with a cancel panel.
 * Anyone else gets bid and buy buttons that first run UserCheckTask, whose answer, tagged with the
 * action, goes to onMessageResult to start the bid or purchase task.
 */
package com.vellelio.scrapital;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellelio.scrapital.listeners.ResultCallback;
import com.vellelio.scrapital.model.PurchasableMap;
import com.vellelio.scrapital.model.Publication;
import com.vellelio.scrapital.servicios.CancelPublicationTask;
import com.vellelio.scrapital.servicios.FetchOffersTask;
import com.vellelio.scrapital.servicios.ProductResidentialViewTask;
import com.vellelio.scrapital.servicios.PurchaseResidenceTask;
import com.vellelio.scrapital.servicios.ResidentialBidTask;
import com.vellelio.scrapital.servicios.ResidentialRepublishTask;
import com.vellelio.scrapital.servicios.UserCheckTask;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.utilidades.NetworkUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Also the click handler for the back arrow, cancel and republish views, and the callback target
 * handed to every task it starts.
 */
public class VistaProductoResidencial extends AppCompatActivity implements View.OnClickListener ,ResultCallback{

    private String slug;
    Context context = null;
    private ProductResidentialViewTask productLoadTask = null;
    /**
     * Shared singleton. Ownership is decided from its seller and user ids, and back navigation
     * clears its current publication and minimum offer.
     */
    AppState session = AppState.getInstance();
    LinearLayout ofertarButton = null, comprarButton = null;
    ResidentialBidTask offerTask;
    EditText offerInput;
    RelativeLayout rootLayout = null;
    /**
     * Always this activity. The anonymous click listeners use it so UserCheckTask reports back to
     * onMessageResult.
     */
    ResultCallback listener = null;
    UserCheckTask actionTask = null;
    PurchaseResidenceTask buyTask = null;
    boolean isSeller = false;
    LinearLayout ofertarLayout = null;
    LinearLayout compraLayout = null;
    LinearLayout cancelaLayout = null;
    LinearLayout cancelarButton = null, infoVendedorLayout = null;
    String productId = null;
    ListView offersList = null;
    FetchOffersTask offersTask = null;
    TextView priceText = null;
    LinearLayout republicaLayout = null;
    /**
     * Stays non-null after the first republish tap, which is what blocks a second request.
     */
    ResidentialRepublishTask republishTask = null;
    LinearLayout republicarButton = null;
    /**
     * Set on the first cancel tap and never reset here, so a later tap only shows the repeat
     * toast.
     */
    private CancelPublicationTask cancelTask = null;

    /**
     * These callbacks are required by ResultCallback but carry nothing this screen uses, so they
     * are empty.
     */
    @Override
    public void onMapsResult(boolean result, ArrayList<PurchasableMap> values) {}

    @Override
    public void onListResult(boolean result, ArrayList<String> values, Object extra) {}

    @Override
    public void onPublicationListResult(boolean result, boolean mine, ArrayList<Publication> values){}

    /**
     * Entry point for the loaded publication. The layout it shows depends on isOwnListing, not on
     * the SOY_VENDEDOR extra.
     */
    @Override
    public void onPublicationResult(boolean result, Publication pub) {
        if (isOwnListing()){
            try {
                // Expiration strings must match this pattern. Any other shape throws
                // ParseException, which is caught below and leaves every panel as it was.
                SimpleDateFormat diaMesAnio = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String expiracionPublicacion =  pub.getExpirationDate();

                Date d = diaMesAnio.parse(expiracionPublicacion);
                // The current time goes through the same format, which drops milliseconds. If
                // expiry is 10:00:00 and now is 10:00:00.700, both parse to 10:00:00, the strict <
                // fails, and the listing still counts as active.
                String fechaActual  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                Date dActual = diaMesAnio.parse(fechaActual);
                Date dExpiracion = diaMesAnio.parse(expiracionPublicacion);

                // An expired listing, or one with status "0", can only be republished. Bid, buy,
                // cancel and seller info are hidden.
                if (dExpiracion.getTime() < dActual.getTime() || pub.getStatus().equals("0")){

                    cancelaLayout.setVisibility(View.GONE);
                    compraLayout.setVisibility(View.GONE);
                    republicaLayout.setVisibility(View.VISIBLE);
                    ofertarLayout.setVisibility(View.GONE);
                    infoVendedorLayout.setVisibility(View.GONE);
                    }else {
                    offersList.setVisibility(View.VISIBLE);
                    // Only an active listing of one's own loads its offers, filling offersList for
                    // productId.
                    offersTask = new FetchOffersTask(context, productId, offersList);
                    offersTask.execute((Void)null);
                    compraLayout.setVisibility(View.GONE);
                    cancelaLayout.setVisibility(View.VISIBLE);
                    republicaLayout.setVisibility(View.GONE);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }else{
            listener = this;
            // Wiring happens only after the publication loads, so taps before that do nothing.
            // Each tap needs a network and then runs the user check tagged for bidding.
            ofertarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(NetworkUtils.isNetworkAvailable(context))
                    {
                        actionTask = new UserCheckTask(context, listener, "OFERTARRESIDENCIAL");
                        actionTask.execute((Void) null);
                    }else {
                        NetworkUtils.showNoNetworkDialog(context);
                    }
                }
            });

            // Same flow as the bid button, but tagged for buying, so onMessageResult starts a
            // purchase instead.
            comprarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(NetworkUtils.isNetworkAvailable(context))
                    {
                        actionTask = new UserCheckTask(context, listener, "COMPRARRESIDENCIAL");
                        actionTask.execute((Void) null);
                    }else {
                        NetworkUtils.showNoNetworkDialog(context);
                    }
                }
            });
        }

    }

    /**
     * action is the tag given to UserCheckTask, "OFERTARRESIDENCIAL" or "COMPRARRESIDENCIAL". A
     * failed check shows the same toast for either action.
     */
    @Override
    public void onMessageResult(boolean success, String action) {
        if (success) {
            if (action.equals("OFERTARRESIDENCIAL")) {
                // Ownership is checked again at callback time, so no bid starts on one's own
                // listing even though the button was wired.
                if (!isOwnListing()) {
                    // Any non-empty text, for example "1500", is passed on as typed. Empty input
                    // shows an alert whose OK button only closes it.
                    if (offerInput.getText().toString().length() > 0) {
                        offerTask = new ResidentialBidTask(context, offerInput.getText().toString() + "");
                        offerTask.execute((Void) null);
                    } else {
                        new AlertDialog.Builder(context)
                                .setTitle("Scrapital")
                                .setMessage(context.getResources().getString(R.string.txt_escribe_tu_oferta))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface pDialogInterface, int i) {

                                    }
                                }).setIcon(android.R.drawable.ic_dialog_alert).show();
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.txt_no_ofertar_propia), Toast.LENGTH_LONG).show();
                }

            }else {
                if(action.equals("COMPRARRESIDENCIAL")) {
                    if (!isOwnListing()) {
                        // The purchase task gets the root layout and the buy button to work on.
                        buyTask = new PurchaseResidenceTask(context, rootLayout, comprarButton);
                        buyTask.execute((Void) null);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.txt_no_comprar_publicacion_propia), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }else{
            // A failed check shows this toast whatever the action was.
            Toast.makeText(context, context.getResources().getString(R.string.llena_datos_compra), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when a seller id is set and equals the user id. A null seller id counts as someone
     * else's listing.
     */
    public boolean isOwnListing(){
        return (session.getSellerId()!=null && session.getSellerId().equals(session.getUserId()));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears the per-listing session values so the next listing opened does not reuse this
        // one's publication id or minimum offer.
        session.setCurrentPublicationId(null);
        session.setMinOfferAmount(null);
        this.finish();
    }

    @Override
    public void onClick(View view) {
        try {
            // Ids other than the three below fall through with no effect. Any exception is only
            // logged.
            switch (view.getId()){
                case R.id.imgFlecha:
                    this.finish();

                    break;
                case R.id.lyCancelar:
                    try{
                    // Guards against repeats: the first tap with a network creates the task, and
                    // every later tap shows the repeat toast, whatever happened to the first
                    // request. With no network the field stays null, so the user can retry.
                    if (cancelTask == null){
                        if (NetworkUtils.isNetworkAvailable(context)) {
                            cancelTask = new CancelPublicationTask(context, productId, "RESIDENCIAL");
                            cancelTask.execute((Void) null);
                        } else {
                            NetworkUtils.showNoNetworkDialog(context);
                        }
                    }else{
                        Toast.makeText(context,context.getString(R.string.txt_cancelacion_repetido),Toast.LENGTH_LONG).show();
                    }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // Logged at error level on every tap, repeats included.
                    Log.e("VistaProdResidencial","onClick: llamar a cancelar ");
                    break;
                case R.id.lyRepublicar:
                    try{
                        // Same one-shot guard as cancel, using republishTask.
                        if (republishTask == null){
                            if (NetworkUtils.isNetworkAvailable(context)) {
                                republishTask = new ResidentialRepublishTask(context,productId);
                                republishTask.execute((Void) null);
                            } else {
                                NetworkUtils.showNoNetworkDialog(context);
                            }
                        }else{
                            Toast.makeText(context,context.getString(R.string.txt_republicacion_repetido),Toast.LENGTH_LONG).show();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    Log.e("VistaProdResidencial","onClick: llamar a REPUBLICAR ");
                    break;
            }
        }catch(Exception e){
            Log.e("VistaProdResidencial","onClick: "+ e.getMessage());
        }
    }

    @Override
    public void onDone(boolean result) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_vista_producto_residencial);
        context = this;
        // Setup runs inside one try. If a lookup fails or a cast does not match, the rest is
        // skipped and only logged, leaving later fields null and their buttons unwired.
        try{
        Intent intent = getIntent();
        slug = intent.getStringExtra("SLUG");
            productId = intent.getStringExtra("ID_PRODUCTO");// id del producto
            isSeller = intent.getBooleanExtra("SOY_VENDEDOR",false);// es soy vendedor de mi producto
            // recuperamos el main view
            rootLayout = (RelativeLayout) findViewById(R.id.rlPrincipal);
            // recuperamos el layout del ofertante
            ofertarButton = (LinearLayout) rootLayout.findViewById(R.id.lyOfertarRes);
            // recuperamos el editText para escribir la oferta
            offerInput = (EditText) rootLayout.findViewById(R.id.etOfertar);
            // Layout para ofertar
            ofertarLayout = (LinearLayout)rootLayout.findViewById(R.id.lyOfertar);
            // Layout para es una compra
            compraLayout = (LinearLayout)rootLayout.findViewById(R.id.lyCompra);
            // layout para cancelar la venta
            cancelaLayout = (LinearLayout)rootLayout.findViewById(R.id.lyCancela);
            // Only the cancel and republish buttons use the activity's onClick. The bid and buy
            // buttons get their own listeners in onPublicationResult.
            cancelarButton = (LinearLayout)rootLayout.findViewById(R.id.lyCancelar);
            infoVendedorLayout = (LinearLayout)rootLayout.findViewById(R.id.lyInfoVendedor);
            offersList = (ListView)rootLayout.findViewById(R.id.lvOfertas);
            // boton comprar
            comprarButton = (LinearLayout) rootLayout.findViewById(R.id.lyComprar);
        priceText = (TextView)findViewById(R.id.txtPrecioProducto);// precio
            listener = this;
        // Starts the load with this activity as the callback, which is how onPublicationResult and
        // the panel setup get triggered.
        productLoadTask = new ProductResidentialViewTask(context, rootLayout, slug,listener);
        productLoadTask.execute((Void) null);
            cancelarButton.setOnClickListener(this);
            // These are bound after the load task starts. onPublicationResult relies on them when
            // it shows the republish panel.
            republicaLayout = (LinearLayout)rootLayout.findViewById(R.id.lyRepublica);
            republicarButton = (LinearLayout)rootLayout.findViewById(R.id.lyRepublicar);
            republicarButton.setOnClickListener(this);
        }catch(Exception e){
            Log.e("VistaProdResidencial","onCreate: "+e.getMessage());
        }
        ((ImageView)findViewById(R.id.imgFlecha)).setOnClickListener(this);
    }
}
