/*
 * Builds the donation screen from the ItemDetail passed under the "ARTICULOMARKET" extra, showing
 * its image, name and description. Both clickable views share the single onClick. The buy button
 * leads to validateAmount, which checks the typed amount against the session balance and then
 * calls showConfirmDialog. Only the dialog's positive button starts the purchase task, passing the
 * article id, the typed text and true, and only when NetworkUtils reports a connection.
 */
package com.vellelio.scrapital;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.vellelio.scrapital.model.ItemDetail;
import com.vellelio.scrapital.servicios.MarketplacePurchaseTask;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.utilidades.NetworkUtils;

/**
 * Donation screen for a foundation article. The user types a credit amount, confirms it, and a
 * MarketplacePurchaseTask is started.
 */
public class MarketplaceDonativo extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

    Context context = null;
    int creditos = 0;
    AppState session = AppState.getInstance();
    MarketplacePurchaseTask donationTask = null;
    private String articuloId = null;
    EditText creditosInput = null;

    @Override
    public void onClick(View v) {
        try {
            // Both the back arrow and the buy button are registered with this as their listener in
            // onCreate. Any other id is ignored.
            switch (v.getId()) {
                case R.id.imgFlechaBack:
                    try {
                        finish();
                    } catch (Exception ex) {
                        Log.e("MarketProdDetalle", "onClick: " + ex.getMessage());
                    }
                    break;
                case R.id.btnComprarAhora:
                    try {
                        validateAmount();
                    } catch (Exception ex) {
                        Log.e("MarketProdDetalle", "onClick: " + ex.getMessage());
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marketplace_donativo);
        this.context = this;
        // The extras must be present and hold an ItemDetail under this key, as
        // MarketplaceActivity's openDonation supplies.
        ItemDetail articulo = (ItemDetail) getIntent().getExtras().getSerializable("ARTICULOMARKET");

        ImageView imgArticulo = (ImageView) findViewById(R.id.imgArt);
        TextView tvValidez = (TextView) findViewById(R.id.tvValidez);
        TextView tvTitulo = (TextView) findViewById(R.id.tvTitulo);
        TextView tvDescripcion = (TextView) findViewById(R.id.tvDescripcion);
        creditosInput = (EditText) findViewById(R.id.etCreditos);

        String IMAGEN_URL = this.context.getString(R.string.URL_IMAGENES_MARKETPLACE) + articulo.getImage();
        Picasso.with(this.context).load(IMAGEN_URL).centerInside().fit().into(imgArticulo);

        tvTitulo.setText(articulo.getName());
        tvDescripcion.setText(articulo.getDescription());

        // The article's cost must be an integer string, or onCreate throws a NumberFormatException
        // here.
        this.creditos = Integer.parseInt(articulo.getCost());
        this.articuloId = articulo.getId();

        LinearLayout btnComprar = (LinearLayout) findViewById(R.id.btnComprarAhora);
        btnComprar.setOnClickListener(this);

        ImageView imgFlecha = (ImageView) findViewById(R.id.imgFlechaBack);
        imgFlecha.setOnClickListener(this);

    }

    /**
     * The amount must be non-empty and greater than 0, and it must not exceed session.getCreditBalance()
     * parsed as an integer. Non-numeric text or a value above int range throws a
     * NumberFormatException, which the caller in onClick logs without showing a toast.
     */
    private void validateAmount() {
        if (creditosInput.getText().toString().length() > 0) {
            if (Integer.parseInt(creditosInput.getText().toString()) > 0) {
                // For example, with session.getCreditBalance() equal to "50", an input of 50 goes to the
                // confirm dialog and an input of 51 shows the insufficient-credits toast.
                if (Integer.parseInt(creditosInput.getText().toString()) <= Integer.parseInt(session.getCreditBalance())) {
                    this.showConfirmDialog();
                } else {
                    Toast.makeText(this.context, this.context.getString(R.string.txt_creditos_insuficientes), Toast
                            .LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this.context, this.context.getString(R.string.txt_creditos_a_donar_invalido), Toast
                        .LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this.context, this.context.getString(R.string.txt_creditos_a_donar_invalido), Toast
                    .LENGTH_SHORT).show();
        }
    }

    private void showConfirmDialog() {

        // The message starts with the raw typed text, which validateAmount has already accepted as
        // a positive number within the balance.
        String confirmMessage = creditosInput.getText().toString() + " " + getString(R.string
                .txt_confirmacion_marketplace);

        new AlertDialog.Builder(this.context).setTitle("Scrapital").setMessage(confirmMessage)
                .setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The amount is read from the field again when OK is pressed. The
                        // connectivity check runs before any task is created, so offline the user
                        // gets a network error and nothing is sent.
                        if (NetworkUtils.isOnline(MarketplaceDonativo.this.context)) {
                            donationTask = new MarketplacePurchaseTask(MarketplaceDonativo.this.context, articuloId,
                                    creditosInput.getText().toString(), true);
                            donationTask.execute((Void) null);
                        } else {
                            NetworkUtils.showNetworkError(MarketplaceDonativo.this.context);
                        }
                    }

                })
                .setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling only closes the dialog; the typed amount stays in the field
                        // for another try.
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();

    }

}
