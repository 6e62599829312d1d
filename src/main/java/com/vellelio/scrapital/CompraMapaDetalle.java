package com.vellelio.scrapital;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelio.scrapital.model.PurchasableMap;
import com.vellelio.scrapital.servicios.PurchaseMapTask;
import com.vellelio.scrapital.state.AppState;

public class CompraMapaDetalle extends Activity implements View.OnClickListener 
{
	Context context = null;
	AppState datos = AppState.getInstance();
	PurchasableMap offer = new PurchasableMap();
	private String mapaId = null;
	PurchaseMapTask servicio = null;
	Button confirmButton = null;
	
	/**
	 * Maps an image file name to a bundled drawable. An unknown name returns 0.
	 */
	private int getMapDrawable(String id)
	{
		int foto = 0;
		switch (id) 
		{
			case "mayoreo.png":
				foto = R.drawable.mapa_mayoreo;
				break;
			case "organico.jpg":
				foto = R.drawable.mapa_organico;
				break;
			case "textil.jpg":
				foto = R.drawable.mapa_textil;
				break;
			case "especial.jpg":
				foto = R.drawable.mapa_manejo_especial;
				break;
			case "minerales.jpg":
				foto = R.drawable.mapa_minerales;
				break;
			case "hule.jpg":
				foto = R.drawable.mapa_hule;
				break;
			case "aceites.jpg":
				foto = R.drawable.mapa_aceite;
				break;
			case "e-waste.jpg":
				foto = R.drawable.mapa_ewaste;
				break;
			case "carton.png":
				foto = R.drawable.mapa_carton;
				break;
			case "vidrio.png":
				foto = R.drawable.mapa_vidrio;
				break;
			case "construccion.png":
				foto = R.drawable.mapa_materiales_construccion;
				break;
			case "ferrosos.png":
				foto = R.drawable.mapa_metales_ferrosos;
				break;
			case "metales-piedras.png":
				foto = R.drawable.mapa_metales_piedras;
				break;
			case "no-ferrosos.png":
				foto = R.drawable.mapa_metales_no_ferroso;
				break;
			case "postindustrial.png":
				foto = R.drawable.mapa_plastico_postindustrial;
				break;
			default:
				break;
		}
		return foto;
	}
	
	@Override
	public void onClick(View v) 
	{
		try
		{
			switch (v.getId()) 
			{
				case R.id.imgFlecha:
					finish();
					break;
				
				default:
					break;
			}
			
		}
		catch (Exception e)
		{
			Log.e("CompraMapaDetalle", "onClick: "+ e.getMessage());		
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detalle_mapa);
		context = this;
		// getSelectedMap must be set before this activity starts. Its description carries the HTML
		// body, and its price is the value shown in front of the txtcreditos text.
		this.offer = datos.getSelectedMap();
		this.mapaId = this.offer.getMapId();
		TextView txtCredits =  (TextView )findViewById(R.id.txtCreditos);
		
		WebView webView = (WebView) findViewById(R.id.webView2);
		WebSettings webSettings = webView.getSettings();    
		webSettings.setJavaScriptEnabled(true);
		// The base URL is empty, and the HTML description is rendered with JavaScript enabled.
		webView.loadDataWithBaseURL("", offer.getDescription() , "text/html", "UTF-8", "");

		txtCredits.setText(offer.getPrice() + " " + context.getString(R.string.txtcreditos));
		Html.fromHtml(offer.getDescription());
		
		ImageView flecha =  (ImageView)findViewById(R.id.imgFlecha);
		flecha.setOnClickListener(this); 
		
		ImageView imageView = (ImageView) findViewById(R.id.imgMapa);
		// The offer's postal-code field carries the map image file name, which getMapDrawable
		// resolves.
		com.squareup.picasso.Picasso.with(context).load(getMapDrawable(this.offer.getImage())).fit().into(imageView);
        
	    confirmButton = (Button) findViewById(R.id.btnConfirmar);
	    confirmButton.setOnClickListener(this);
	    confirmButton.setEnabled(true);
	}

}
