package com.vellelio.scrapital;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Clase para mostrar el aviso, terminos  privacidad
 *
 */
public class AvisoPrivacidad extends android.support.v7.app.AppCompatActivity
{
    private String pagina = null;
    private String url = null;
    private ProgressDialog progress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A window feature has to be requested before the content view is set, so this call stays
        // ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aviso_privacidad);

        Intent intent = getIntent();
        // The caller must pass PAGINA. Only "aviso" and "terminos" pick a page; any other value
        // leaves url null.
        pagina = intent.getStringExtra("PAGINA");

        WebView view = (WebView) findViewById(R.id.webView);

        // The dialog is already visible here. The first onPageFinished or onReceivedError closes
        // it.
        progress = ProgressDialog.show(AvisoPrivacidad.this, "", getString(R.string.esperaCargaPagina), true);
        view.getSettings().setJavaScriptEnabled(true);
        view.setScrollBarStyle( WebView.SCROLLBARS_OUTSIDE_OVERLAY );
        // One dialog is shared by all load errors. Each error overwrites its title and message.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        view.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                progress.dismiss();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                progress.dismiss();
                Toast.makeText(AvisoPrivacidad.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();

                alertDialog.setTitle("Error");
                alertDialog.setMessage(description);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        return;
                    }
                });
                alertDialog.show();
            }

            // Any link tapped inside the page reloads the configured page for pagina instead of
            // the tapped url. For other pagina values the tapped url loads unchanged. Returning
            // true means the WebView does not navigate on its own.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if (pagina.equals("aviso"))
                {
                    url =  getString(R.string.txt_url_aviso);
                }
                else if (pagina.equals("terminos"))
                {
                    url = getString(R.string.txt_url_terminos);
                }
                view.loadUrl(url);
                return true;
            }
        });

        if (pagina.equals("aviso"))
        {
            url =  getString(R.string.txt_url_aviso);
        }
        else if (pagina.equals("terminos"))
        {
            url = getString(R.string.txt_url_terminos);
        }

        progress.show();
        view.loadUrl(url);
    }

    // A page still loading when the screen goes leaves no dialog on its window.
    @Override
    protected void onDestroy()
    {
        progress.dismiss();
        super.onDestroy();
    }
}
