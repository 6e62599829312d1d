/*
 * Shows the user's current credit balance, read from the shared session, and starts
 * HistorialCreditosTask to fill the history grid. The task is given the grid and the empty-state
 * layout. The back arrow finishes the activity.
 */
package com.vellelio.scrapital;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelio.scrapital.servicios.HistorialCreditosTask;
import com.vellelio.scrapital.state.AppState;

/**
 * Activity pantalla historial de creditos
 */
public class PantallaHistorialCreditos extends Activity implements View.OnClickListener
{
    Context context = null;

    //async task
    private HistorialCreditosTask historyTask = null;

    /**
     * Shared session. Its getCreditBalance() value holds the credit balance shown here.
     */
    AppState userSession = AppState.getInstance();

    @Override
    public void onClick(View v)
    {
        try
        {
            switch (v.getId())
            {
                case R.id.imgFlecha:
                    try
                    {
                        finish();
                    }
                    catch (Exception e)
                    {
                        Log.e("PantallaHistCreditos", "onClick: "+e.getMessage());
                    }
                    break;
            }
        }
        catch (Exception e){Log.e("PantallaHistCreditos", "onClick: "+e.getMessage());}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pantalla_historial_creditos);
        context = this;

        //components
        ImageView imgFlecha = (ImageView)findViewById(R.id.imgFlecha);
        imgFlecha.setOnClickListener(this);

        GridView gridHistorialCreditos = (GridView)findViewById(R.id.gridHistorialCreditos);
        RelativeLayout rlVacio = (RelativeLayout)findViewById(R.id.rlVacio);
        TextView txtNumCreditos = (TextView)findViewById(R.id.txtNumCreditos);

        // If the balance text is not numeric, the parse error is logged and 0 is kept and shown;
        // the value is later joined with "" so setText gets text rather than a resource id.
        int creditosActuales = 0;
        try
        {
            creditosActuales = Integer.parseInt(userSession.getCreditBalance());
        }
        catch (NumberFormatException e)
        {
            Log.e("PantallaHistCreditos", "onCreateView: "+e.getMessage() );
        }

        // A balance of 10 or more gets wrap-content layout params with a 10 px left and 5 px top
        // margin; smaller balances keep the params from the layout file.
        if (creditosActuales > 9 ){
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(10,5,0,0);
            txtNumCreditos.setLayoutParams(layoutParams);
        }

        //mostrar resultados
        txtNumCreditos.setText(creditosActuales+"");

        // The task is started only after the balance has been shown, and it receives the grid and
        // the empty-state layout.
        historyTask = new HistorialCreditosTask(context, gridHistorialCreditos, rlVacio);
        historyTask.execute((Void) null);

    }

}
