/*
 * Publishes an auction listing built from the advanced sale draft in the shared AppState. Images
 * come from the draft's first four pairs. Each is uploaded separately through subirImagen, with
 * gallery images first shrunk by escalarImagen to fit 800x600, and the returned URLs become img1
 * to img4. Selected addon ids then become boolean flags and carrier ids become a JSON array.
 * Everything is sent as one form POST. The chain runs on the background thread: doInBackground →
 * procesar → publicar. On success procesar clears the product and main view. onPostExecute then
 * shows a toast and either resets the sale step, title and type or turns loading off.
 */
package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.utilidades.BitmapScaler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublicarAvanzadaTask extends AsyncTask<Void, Void, Boolean>
{
	Context context = null;
    private PublicarAvanzadaTask currentTask = null;
    AppState sesion = AppState.getInstance();

    public PublicarAvanzadaTask(Context context) 
    {
    	this.context = context;
    }

    /**
     * Returns true only when the final POST answers 200 with "success" true; other exceptions are
     * logged and give false. A failed image upload does not stop the publication, because that
     * image slot simply stays null.
     */
    private Boolean publicar() throws IOException 
    {
        boolean success = false;
        BufferedReader in = null;
        
        try 
        {
        	// Each slot stays null when the draft has fewer pairs than its position or when its
        	// upload fails.
        	String img1 = null,
        		   img2 = null,
        		   img3 = null,
        		   img4 = null;
            
        	URL url = new URL(context.getString(R.string.URL_PUBLICACION));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
	        conn.setConnectTimeout(15000);
	        conn.setRequestMethod("POST");
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
	        
	        //Convertir las maximo 4 images en texto y mandarlas
	        if( sesion.getAdvancedSaleDraft().getPairs() != null )
	        {
	        	// The switch has cases only for 0 to 3, so any pair after the fourth is skipped
	        	// without being uploaded.
	        	for(int i = 0; i < sesion.getAdvancedSaleDraft().getPairs().size(); i++)
	            {
		            switch(i)
		            {
		            case 0:
		            	try
		            	{
		            		// Only a "GALERIA" source is scaled first; any other source uploads
		            		// the stored path as it is. A null source throws here and is caught by
		            		// this case's catch.
		            		if( sesion.getAdvancedSaleDraft().getPairs().get(i).getSource().equals("GALERIA") )
		            		{
		            			img1 = subirImagen(escalarImagen(sesion.getAdvancedSaleDraft().getPairs().get(i).getPath(),
		            											 800, 600), i);
		            		}
		            		else
		            		{
		            			img1 = subirImagen(sesion.getAdvancedSaleDraft().getPairs().get(i).getPath(), i);
		            		}
		            		
		            	}
		            	catch(Exception e)
		            	{
		            		// This per-image catch keeps one broken image from aborting the other
		            		// uploads or the publication.
		            		Log.e("publicarAvanzadaTask", "callPublicar: exception subiendo imagen" + e.getMessage());
		            	}
		            	break;
		            
		            case 1:
		            	try
		            	{
		            		if( sesion.getAdvancedSaleDraft().getPairs().get(i).getSource().equals("GALERIA") )
		            		{
		            			img2 = subirImagen(escalarImagen(sesion.getAdvancedSaleDraft().getPairs().get(i).getPath(),
                                        		 				 800, 600), i);
		            		}
		            		else
		            		{
		            			img2 = subirImagen(sesion.getAdvancedSaleDraft().getPairs().get(i).getPath(), i);
		            		}
		            		
		            	}
		            	catch(Exception e)
		            	{
		            		Log.e("publicarAvanzadaTask", "callPublicar: exception subiendo imagen" + e.getMessage());
		            	}
		            	break;
		            
		            case 2:
		            	try
		            	{
		            		if( sesion.getAdvancedSaleDraft().getPairs().get(i).getSource().equals("GALERIA") )
		            		{
		            			img3 = subirImagen(escalarImagen(sesion.getAdvancedSaleDraft().getPairs().get(i).getPath(),
		            											 800, 600), i);
		            		}
		            		else
		            		{
		            			img3 = subirImagen(sesion.getAdvancedSaleDraft().getPairs().get(i).getPath(), i);
		            		}
		            		
		            	}
		            	catch(Exception e)
		            	{
		            		Log.e("publicarAvanzadaTask", "callPublicar: exception subiendo imagen" + e.getMessage());
		            	}
		            	break;
		            
		            case 3:
		            	try
		            	{
		            		if( sesion.getAdvancedSaleDraft().getPairs().get(i).getSource().equals("GALERIA") )
		            		{
		            			img4 = subirImagen(escalarImagen(sesion.getAdvancedSaleDraft().getPairs().get(i).getPath(),
		            											 800, 600), i);
		            		}
		            		else
		            		{
		            			img4 = subirImagen(sesion.getAdvancedSaleDraft().getPairs().get(i).getPath(), i);
		            		}
		            		
		            	}
		            	catch(Exception e)
		            	{
		            		Log.e("publicarAvanzadaTask", "callPublicar: exception subiendo imagen" + e.getMessage());
		            	}
		            	break;
		            };
		        }
	        }
	        //Verificar las checkboxes para ver que strings mandar
	        boolean publishBanner = false, 
	        		publishNow = false,
	        		publishEmailList = false,
	        		publishOneMonthFinish = false,
	        		publishGetDataOffers = false;
	        
	        // Each known id sets one flag; unknown ids are ignored and duplicates are harmless.
	        // For example, ids ["2","5"] give publish_now=true and publish_get_data_offers=true,
	        // with the other three false.
	        List<String> addonIds = sesion.getSelectedAddonIds();
	        for(int i = 0; i < addonIds.size(); i++)
	        {
	        	//Hay algo seleccionado
	        	switch(addonIds.get(i).toString())
	        	{
	        	case "1":
	        		//publish_banner
	        		publishBanner = true;
	        		break;
	        	case "2":
	        		//publish_now	
	        		publishNow = true;
	        		break;
	        	case "3":
	        		//publish_email_list
	        		publishEmailList = true;
	        		break;
	        	case "4":
	        		//publish_one_month_finish
	        		publishOneMonthFinish = true;
	        		break;
	        	case "5":
	        		//publish_get_data_offers
	        		publishGetDataOffers = true;
	        		break;
	        	default:
	        		break;
	        	};
	        }
	        
	        // Carrier ids are sent as one JSON array string, so ids "3" and "7" become ["3","7"].
	        JSONArray carriers = new JSONArray();
	        List<String> carrierIds = sesion.getSelectedCarrierIds();
	        
			for(int i = 0; i < carrierIds.size(); i++)
			{
				carriers.put(carrierIds.get(i));
			}
			
			String carriersJson = carriers.toString(); 
			
			// This option is sent as 1 or 0. The other booleans, such as complete_lot, go through
			// String.valueOf and are sent as "true" or "false".
			int finReached = sesion.getAdvancedSaleDraft().isFinishWhenPriceReached() ? 1 : 0;
			
	        // Every value is form-encoded by Uri.Builder, and publication-type is always "auction"
	        // in this task.
	        Uri.Builder builder = new Uri.Builder()
	        .appendQueryParameter("id_user", sesion.getUserId())
	        .appendQueryParameter("choose-category", sesion.getAdvancedSaleDraft().getCategory())
	        .appendQueryParameter("choose-subcategory", sesion.getAdvancedSaleDraft().getSubcategory())
	        .appendQueryParameter("publication-title", sesion.getAdvancedSaleDraft().getTitle())
	        .appendQueryParameter("description", sesion.getAdvancedSaleDraft().getDescription())
	        .appendQueryParameter("quantity-available", sesion.getAdvancedSaleDraft().getQuantity())
	        .appendQueryParameter("choose-unit-quantity", sesion.getAdvancedSaleDraft().getUnitQuantity())
	        .appendQueryParameter("publication-price", sesion.getAdvancedSaleDraft().getPrice())
	        .appendQueryParameter("choose-currency", sesion.getAdvancedSaleDraft().getCurrency())
	        .appendQueryParameter("choose-unit", sesion.getAdvancedSaleDraft().getUnit())
	        .appendQueryParameter("location", sesion.getAdvancedSaleDraft().getLocation())
	        .appendQueryParameter("locationLat", String.valueOf(sesion.getAdvancedSaleDraft().getLatitude()))
	        .appendQueryParameter("locationLon", String.valueOf(sesion.getAdvancedSaleDraft().getLongitude()))
	        .appendQueryParameter("pack_details", String.valueOf(sesion.getAdvancedSaleDraft().getPackDetails()))
	        .appendQueryParameter("img1", img1)
	        .appendQueryParameter("img2", img2)
	        .appendQueryParameter("img3", img3)
	        .appendQueryParameter("img4", img4)
	        .appendQueryParameter("publication-type", "auction")
	        .appendQueryParameter("publish_banner", String.valueOf(publishBanner))
	        .appendQueryParameter("publish_now", String.valueOf(publishNow))
	        .appendQueryParameter("publish_email_list", String.valueOf(publishEmailList))
	        .appendQueryParameter("publish_one_month_finish", String.valueOf(publishOneMonthFinish))
	        .appendQueryParameter("publish_get_data_offers", String.valueOf(publishGetDataOffers))
	        .appendQueryParameter("finish_when_price_reached", String.valueOf(finReached))
	        .appendQueryParameter("complete_lot", String.valueOf(sesion.getAdvancedSaleDraft().isCompleteLot()))
	        .appendQueryParameter("min_purchase", String.valueOf(sesion.getAdvancedSaleDraft().getMinPurchase()))
	        .appendQueryParameter("publish_like_future", String.valueOf(sesion.getAdvancedSaleDraft().isPublishLikeFuture()))
	        .appendQueryParameter("perform_start_date", String.valueOf(sesion.getAdvancedSaleDraft().getStartDate()))
	        .appendQueryParameter("perform_finish_date", String.valueOf(sesion.getAdvancedSaleDraft().getFinishDate()))
	        .appendQueryParameter("date_end", String.valueOf(sesion.getAdvancedSaleDraft().getEndDate()))
	        .appendQueryParameter("start-price", String.valueOf(sesion.getAdvancedSaleDraft().getStartPrice()))
	        .appendQueryParameter("choose-start-currency", String.valueOf(sesion.getAdvancedSaleDraft().getStartCurrency()))
	        .appendQueryParameter("choose-start-unit", String.valueOf(sesion.getAdvancedSaleDraft().getStartUnit()))
	        .appendQueryParameter("direct-price", String.valueOf(sesion.getAdvancedSaleDraft().getDirectPrice()))
	        .appendQueryParameter("pass-min", String.valueOf(sesion.getAdvancedSaleDraft().getPassMin()))
	        .appendQueryParameter("carriers", carriersJson);
	        
	        // getEncodedQuery yields the "name=value&name=value" body with values already
	        // percent-encoded.
	        String query = builder.build().getEncodedQuery();
	        
	        OutputStream os = conn.getOutputStream();
	        BufferedWriter writer = new BufferedWriter(
	                new OutputStreamWriter(os, "UTF-8"));
	        writer.write(query);
	        writer.flush();
	        writer.close();
	        os.close();
	        
	        // getOutputStream has already opened the connection, so this call adds nothing
	        // further.
	        conn.connect();
            
            
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) 
            {
            	in = new BufferedReader(
                new InputStreamReader(conn.getInputStream()));
                
                StringBuffer sb = new StringBuffer();
                String line;
                
                while ((line = in.readLine()) != null) 
                {
                	sb.append(line);
                }
                   
                in.close();
                
                // A reply without "success" throws JSONException, which the outer catch turns into
                // false.
                JSONObject jsonReply = new JSONObject(sb.toString());
                
                if(jsonReply.getBoolean("success") == true)
                {
                	success = true;
                }
            } 
            else 
            {
            	System.out.println("POST request not worked");
            }
            
        } 
        catch (Exception e) 
        {
        	Log.e("publicarAvanzadaTask", "callPublicar: error " + e.getMessage());
        }
        finally 
        {
            // Closes the reader if an exception hit between opening it and the close inside the
            // try; a second close of a BufferedReader does no harm.
            if (in != null) 
            {
            	in.close();
            }
        }
          
        return success;
    }
    
    /**
     * Uploads the image at path data as Base64 text, named after the path of pair number index.
     * Returns the "url" field of the reply, or null on any failure or non-200 status.
     */
    private String subirImagen(String data, int index) throws IOException 
    {
        String imageUrl = null;
        BufferedReader in = null;
        
        try 
        {
            URL url = new URL(context.getString(R.string.URL_SUBE_IMAGEN));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
	        conn.setConnectTimeout(15000);
	        conn.setRequestMethod("POST");
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
	        
	        //Convertir el data en una imagen que si podamos usar
	        Bitmap bm = BitmapFactory.decodeFile(data);        
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        // The image is always re-encoded as JPEG at quality 100, whatever its original format.
	        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);        
	        // Base64.DEFAULT inserts line breaks into the text; form encoding escapes them along
	        // with the rest of the value.
	        String base64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	        
	        // The name is the text after the last "/" of the pair's original path, not of a scaled
	        // copy. For example, "/sdcard/DCIM/my photo.jpg" gives "my photo.jpg", which becomes
	        // "myphoto.jpg" on the next step.
	        String sFileName = sesion.getAdvancedSaleDraft().getPairs().get(index).
	        				   getPath().substring( sesion.getAdvancedSaleDraft().getPairs().
	        				   get(index).getPath().lastIndexOf("/") + 1 );
	        
	        //Quitar espacios en blanco en nombre de la imagen
	        sFileName = sFileName.replaceAll("\\s","");
	        
	        Uri.Builder builder = new Uri.Builder()
	        .appendQueryParameter("img", base64)
	        .appendQueryParameter("nombre_img", sFileName);
	        String query = builder.build().getEncodedQuery();
	        
	        OutputStream os = conn.getOutputStream();
	        BufferedWriter writer = new BufferedWriter(
	                new OutputStreamWriter(os, "UTF-8"));
	        writer.write(query);
	        writer.flush();
	        writer.close();
	        os.close();
	        
	        conn.connect();
            
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) 
            {
            	in = new BufferedReader(
                new InputStreamReader(conn.getInputStream()));
                
                StringBuffer sb = new StringBuffer();
                String line;
                
                while ((line = in.readLine()) != null) 
                {
                	sb.append(line);
                }
                   
                in.close();
                
                JSONObject jsonReply = new JSONObject(sb.toString());
                // getString throws when "url" is absent, so the method returns null in that case
                // too.
                imageUrl = jsonReply.getString("url");
            } 
            else 
            {
            	System.out.println("POST request not worked");
            }
        } 
        catch (Exception e) 
        {
        	Log.e("publicarAvanzadaTask", "callSubeImagen: error " + e.getMessage());
        }
        finally 
        {
           if (in != null) 
           {
        	   in.close();
           }
        }
        
        return imageUrl;
    }
    
	/**
	 * Returns the path of a copy that fits within maxWidth x maxHeight. It returns imageData
	 * unchanged when the decoded image already fits or when any step fails, including
	 * OutOfMemoryError, which the Throwable catch covers. The copy always goes to the same file,
	 * so each call overwrites the last. This works only because publicar uploads each scaled file
	 * before scaling the next one.
	 */
	private String escalarImagen(String imageData, int maxWidth, int maxHeight)
	{
		String returnImage = null;
		
		try
		{
			Bitmap image = BitmapScaler.decodeFile(imageData, maxWidth, 
					   maxHeight, BitmapScaler.ScaleMode.FIT);
			
			int imageWidth = image.getWidth();
		    int imageHeight = image.getHeight();
		
		    // For example, a decoded size of 640x480 against 800x600 passes both checks. The
		    // original path is then returned, and the original file is what gets uploaded.
		    if ((imageWidth <= maxWidth) && (imageHeight <= maxHeight)) 
		    {
		        image.recycle();
		        return imageData;
		    }
		    
		    //Scale es modo FIT para que mantenga ratio y no se deforme la imagen
        	Bitmap scaledBitmap = BitmapScaler.scaleBitmap(image, maxWidth, maxHeight, BitmapScaler.ScaleMode.FIT);
        	String root = Environment.getExternalStorageDirectory().toString();
    		// The folder sits on external storage. If mkdir fails, FileOutputStream throws below,
    		// returnImage stays null and the original path is used.
    		File myDir = new File(root + "/TMMFOLDER");
    		
    		if (!myDir.exists()) 
    		{
    			myDir.mkdir();
    		} 
    		
    		File file = new File(myDir.getAbsolutePath(), "tmp.png");

        	try 
    		{
        	    FileOutputStream out = new FileOutputStream(file);
        	    // The scaled bitmap is written as JPEG at quality 75. The path is kept only when
        	    // compress reports success.
        	    boolean written = scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
        	    out.flush();
                out.close();
        		//Aqui sera el nuevo path de la imagen
        		if (written) returnImage = file.getAbsolutePath();
        	} 
    		catch (FileNotFoundException e) 
    		{
        	    e.printStackTrace();
        	} 
    		catch (Exception e) 
    		{
                e.printStackTrace();
            }
        	
            // Frees the scaled bitmap's pixels once it has been written to the file.
            scaledBitmap.recycle();
		}
		catch (Throwable e)
		{
			//Si falla el escalado se usa la imagen original
		}
		
		// A null here means scaling or writing failed, since the already-fits case returned
		// earlier, so the caller falls back to the original image path.
		if(returnImage != null)
		{
			return returnImage;
		}
		else
		{
			return imageData;
		}
	}
	
    /**
     * Metodo principal que se mete en un hilo y hace la publicacion
     */
    protected Boolean procesar(Void... params) 
    {
    	// Exceptions that escape publicar, such as an IOException from closing the reader in its
    	// finally block, are turned into false here.
    	boolean success = false;
    	
		try 
		{
			success = publicar();
			
			if(success)
			{
				//Limpiar datos
				sesion.setProduct(null);
				sesion.setMainView(null);
			}
		}
		catch(Exception e)
		{	
			success = false;
		}
        return success;
    }

    /**
     * Metodo que muestra el resultado de la publicacion
     */
    protected void mostrarResultado(Boolean result) 
    {
        currentTask = null;
        
        if(result)
        {
        	// Loading is set true on success and false on failure.
        	sesion.setLoading(true);
        	
        	//La publicacion es OK
        	Toast.makeText(context, context.getString(R.string.publica_OK), Toast.LENGTH_LONG).show();
        	
        	//Clean values
        	sesion.setSaleStep(null);
        	sesion.setSaleTitle(null);
        	sesion.setSaleType(null);
        }
        else
        {
        	//La publicacion dio error
        	Toast.makeText(context, context.getString(R.string.publica_Err), Toast.LENGTH_LONG).show();
        	sesion.setLoading(false);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) 
    {
        return procesar(params);
    }

    @Override
    protected void onCancelled() 
    {
        currentTask = null;
    }

    @Override
    protected void onPostExecute(Boolean result) 
    {
        mostrarResultado(result);
    }
}
