/*
 * Static screen of credit information: onCreate inflates its layout and wires the back arrow,
 * whose click finishes the activity.
 */
package com.vellelio.scrapital;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

/**
 * Activity pantalla informacion sobre creditos
 */
public class PantallaInfoCreditos extends Activity implements View.OnClickListener
{
    Context context = null;

    @Override
    public void onClick(View v)
    {
        try
        {
            // Only the back arrow's id is handled, so clicks from any other view do nothing.
            switch (v.getId())
            {
                case R.id.imgFlecha:
                    try
                    {
                        finish();
                    }
                    catch (Exception e)
                    {
                        Log.e("PantallaInfoCreditos", "onClick: "+e.getMessage());

                    }
                    break;
            }
        }
        catch (Exception e){Log.e("PantallaInfoCreditos", "onClick: "+e.getMessage());}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pantalla_info_creditos);
        context = this;

        //components
        ImageView imgFlecha = (ImageView)findViewById(R.id.imgFlecha);
        imgFlecha.setOnClickListener(this);
    }
}
