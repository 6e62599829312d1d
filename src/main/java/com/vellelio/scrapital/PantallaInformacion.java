/*
 * Information screen that shows either the residential or the industrial section, chosen by the
 * "TIPO_VENDEDOR" Intent extra, with a back arrow that finishes the activity.
 */
package com.vellelio.scrapital;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * activity pantalla de info
 */
public class PantallaInformacion extends Activity implements View.OnClickListener
{
    Context context = null;

    //variables
    private String sellerType = null;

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
                        Log.e("PantallaInformacion", "onClick: "+e.getMessage());

                    }
                    break;
            }
        }
        catch (Exception e){Log.e("PantallaInformacion", "onClick: "+e.getMessage());}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pantalla_informacion);
        context = this;

        // The caller must pass this extra, because a missing one makes the equals call below
        // throw.
        sellerType = getIntent().getStringExtra("TIPO_VENDEDOR");

        LinearLayout llResidencial = (LinearLayout)findViewById(R.id.lyResidencial);
        LinearLayout llIndustria = (LinearLayout)findViewById(R.id.lyIndustrial);
        // The match is exact and case-sensitive, so any other value, such as "residencial", makes
        // the industrial section visible; the section not chosen keeps whatever visibility the
        // layout file gives it.
        if(sellerType.equals("RESIDENCIAL"))
        {
            llResidencial.setVisibility(View.VISIBLE);
        }
        else
        {
            llIndustria.setVisibility(View.VISIBLE);
        }
        //components
        ImageView imgFlecha = (ImageView)findViewById(R.id.imgFlecha);
        imgFlecha.setOnClickListener(this);
    }
}
