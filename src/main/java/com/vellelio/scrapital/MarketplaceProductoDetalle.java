/*
 * Shows one marketplace item, passed in the launching Intent under "ARTICULOMARKET", and lets the
 * user buy 1 to 10 units with credits. onCreate fills the views and stores the item's unit cost
 * and id in fields. Pressing buy runs onClick, then validateCredits, then showConfirmation, and
 * finally starts MarketplacePurchaseTask once the user accepts and a network is available. The
 * picker, pricePerCredit and articleId are set only in onCreate and read at purchase time, so that
 * path depends on onCreate having run.
 */
package com.vellelio.scrapital;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellelio.scrapital.model.ItemDetail;
import com.vellelio.scrapital.servicios.MarketplacePurchaseTask;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.utilidades.NetworkUtils;
import com.shawnlin.numberpicker.NumberPicker;

/**
 * activity marketplace-Detalle de producto
 */
public class MarketplaceProductoDetalle extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Set to this activity in onCreate and used for toasts, the dialog, Picasso and the purchase
     * task.
     */
    Context context = null;

    //layout
    NumberPicker numberPicker = null;
    /**
     * Unit cost parsed from the item's cost text in onCreate; it stays 0 until then.
     */
    int pricePerCredit = 0;


    /**
     * Shared session singleton. Its getCreditBalance() value is parsed as the user's current credit
     * balance.
     */
    AppState userSession = AppState.getInstance();

    //async tasks
    MarketplacePurchaseTask purchaseTask = null;

    //variables
    private String articleId = null;


    /**
     * Purchase proceeds only when quantity times unit price is at most the balance. For example,
     * 3 units at 50 is 150: a balance of 150 continues, but 149 shows the insufficient-credits
     * toast.
     */
    private void validateCredits()
    {
        // A non-numeric balance makes parseInt throw here, and onClick catches and logs it, so
        // neither the toast nor the dialog appears.
        if(numberPicker.getValue() * pricePerCredit <= Integer.parseInt(userSession.getCreditBalance()))
        {
            showConfirmation();
        }
        else
        {
            Toast.makeText(context, context.getString(R.string.txt_creditos_insuficientes), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The message starts with the total cost, so 3 units at 50 reads "150 " followed by the
     * confirmation string.
     */
    private void showConfirmation()
    {
        String title = "Scrapital";
        String message =  String.valueOf(numberPicker.getValue()* pricePerCredit)+" "+getString(R.string.txt_confirmacion_marketplace);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The total is recomputed from the picker when OK is pressed, and the
                        // network check comes first, so no task is created while offline.
                        if(NetworkUtils.isNetworkAvailable(context))
                        {
                            purchaseTask = new MarketplacePurchaseTask(context, articleId, String.valueOf(numberPicker.getValue()*pricePerCredit),false);
                            purchaseTask.execute((Void) null);
                        }
                        else
                        {
                            NetworkUtils.showNoConnectionMessage(context);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing, but close the dialog
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Each case has its own try so a failure is logged under the screen's tag; the outer catch
     * covers anything thrown outside those blocks.
     */
    @Override
    public void onClick(View v)
    {
        try
        {
            switch (v.getId())
            {
                case R.id.imgFlechaBack:
                    try
                    {
                        finish();
                    }
                    catch (Exception e)
                    {
                        Log.e("MarketProdDetalle", "onClick: "+e.getMessage());
                    }
                    break;
                case R.id.btnComprarAhora:
                    try
                    {
                        validateCredits();
                    }
                    catch (Exception e)
                    {
                        Log.e("MarketProdDetalle", "onClick: "+e.getMessage());
                    }
                    break;
            }
        }
        catch (Exception e){e.printStackTrace();}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marketplace_producto_detalle);
        context = this;

        Bundle bundle = this.getIntent().getExtras();
        // The item must be supplied under this key, because every later step in onCreate reads
        // from it.
        ItemDetail articulo=(ItemDetail) bundle.getSerializable("ARTICULOMARKET");


        /**
         ****************************************************************************
         *      Declaracion de componentes de la pantalla
         ****************************************************************************
         **/
        numberPicker = (NumberPicker) findViewById(R.id.np);
        ImageView imgArt = (ImageView)findViewById(R.id.imgArt);
        TextView tvValidez = (TextView)findViewById(R.id.tvValidez);
        TextView tvTitulo = (TextView)findViewById(R.id.tvTitulo);
        TextView tvValorCreditos = (TextView)findViewById(R.id.tvValorCreditos);
        TextView tvDescripcion = (TextView)findViewById(R.id.tvDescripcion);


        // The image URL is the base URL string resource followed by the item's image name; Picasso
        // loads it asynchronously and scales it to fit inside imgArt.
        String url= context.getString(R.string.URL_IMAGENES_MARKETPLACE)+articulo.getImage();


        com.squareup.picasso.Picasso.with(context).load(url)
                .centerInside()
                .fit()
                .into(imgArt);


        tvTitulo.setText(articulo.getName());
        // The cost is shown as text here and parsed as an integer below, so a non-numeric cost
        // throws during onCreate.
        tvValorCreditos.setText(articulo.getCost());
        tvDescripcion.setText(articulo.getDescription());

        pricePerCredit = Integer.parseInt(articulo.getCost());
        articleId = articulo.getId();

        /**
         ****************************************************************************
         *      Inicializacion de componentes de la pantalla
         ****************************************************************************
         **/

        /** NUMBER PICKER **/
        numberPicker.setMinValue(1);
        // Quantity is limited to 1 to 10, and wrapping lets scrolling past 10 return to 1.
        numberPicker.setMaxValue(10);
        numberPicker.setWrapSelectorWheel(true);

        /** LISTENERS **/
        LinearLayout btnComprarAhora = (LinearLayout)findViewById(R.id.btnComprarAhora);
        // Both clickable views send their clicks to this activity's onClick, which tells them
        // apart by view id.
        btnComprarAhora.setOnClickListener(this);

        ImageView imgFlechaBack = (ImageView)findViewById(R.id.imgFlechaBack);
        imgFlechaBack.setOnClickListener(this);
    }
}
