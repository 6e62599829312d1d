/*
 * Lists sales history entries with the buyer's name masked to its last two characters under a
 * buyer label. Each getView inflates a new row and loads the product image from the base URL
 * resource plus the sale's image value. It shows the days and hours since the sale and sets the
 * auction and rate icons from the sale type and the buyer rating comment.
 */
package com.vellelio.scrapital.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vellelio.scrapital.R;
import com.vellelio.scrapital.model.SaleHistoryEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SalesHistoryAdapter extends BaseAdapter
{
private Context context;
private List<SaleHistoryEntry> sales=new ArrayList<SaleHistoryEntry>();
public SalesHistoryAdapter(Context context, List<SaleHistoryEntry> sales)
{
this.context = context;
this.sales = sales;
}

/**
 * Masks all but the last two characters with '*', so "maria" becomes "***ia". Null gives an empty
 * string, and values of up to two characters are returned as they are.
 */
public String maskValue(String value){
    String masked = "";

    if(value!=null)
    {
        int length=value.length();
        for(int p=0;p<length;p++)
        {
            if(length-p>2)
                masked+="*";
        }
        masked+=value.substring(Math.max(0, length-2));
    }

    return masked;
}
@Override
public int getCount()
{
return sales.size();
}
@Override
public Object getItem(int position)
{
return null;
}
@Override
public long getItemId(int position)
{
return 0;
}
@Override
public View getView(final int position, View convertView, final ViewGroup parent)
{
View listItemView = null;
try
	{
	// A new row is inflated on every call and convertView is not used, so nothing carries over
	// from another sale.
	listItemView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_compra_venta_historial, parent, false);
	ImageView imgProducto = (ImageView)listItemView.findViewById(R.id.imgProducto);
	ImageView imgCal = (ImageView)listItemView.findViewById(R.id.imgCalifica);
	ImageView imgSubasta = (ImageView)listItemView.findViewById(R.id.imgSubasta);
	TextView txtTituloProducto = (TextView)listItemView.findViewById(R.id.txtTituloProducto);
	TextView txtTiempo = (TextView)listItemView.findViewById(R.id.txtTiempo);
	TextView txtVendedor = (TextView)listItemView.findViewById(R.id.txtVendedor);
	TextView txtComp = (TextView)listItemView.findViewById(R.id.txtComp);
	txtComp.setText(context.getResources().getString(R.string.txt_comprador));

    // The product image URL is the base image URL resource followed by the entry's unit price value.
    String urlImagenProducto=context.getString(R.string.URL_IMAGENES_PRODUCTOS)+sales.get(position).getSaleImage();
    // fit() waits until the ImageView is measured and resizes the image to its size; no crop is
    // requested here.
    Picasso.with(context).load(urlImagenProducto).fit().into(imgProducto);

    txtTituloProducto.setText(sales.get(position).getSaleTitle());
	txtVendedor.setText(maskValue(sales.get(position).getBuyer()));
	/* get now and converting date */
	SimpleDateFormat formatter = new SimpleDateFormat(  "yyyy-MM-dd HH:mm:ss" );
	/* Converting string in date*/
	Date oldData = formatter.parse(sales.get(position).getSaleDate());
	/* Now date format*/
	String relogNuevo = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( new Date());
	/* Converting string in date*/
	Date newData = null;

	try
	{
		oldData = formatter.parse(sales.get(position).getSaleDate());
		newData = formatter.parse(relogNuevo);
	}
	catch (ParseException e)
	{
		e.printStackTrace();
	}
	Calendar nowCal = Calendar.getInstance();
	Calendar saleCal = Calendar.getInstance();
	saleCal.setTime(oldData);
	nowCal.setTime(newData);
	/* difference in days and hours*/
	long diff = nowCal.getTimeInMillis() - saleCal.getTimeInMillis();
	// Days and hours split the difference with truncation: 73 hours gives toDays 3 and 73 - 72 =
	// 1, shown as "3 Dias 1 Horas". A future date gives negative numbers.
	txtTiempo.setText(TimeUnit.MILLISECONDS.toDays(diff) + " Dias "+ (TimeUnit.MILLISECONDS.toHours(diff) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(diff))) + " Horas");

	/* if the product was sold in auction process, retrieve the auction icon*/
	if(sales.get(position).getSaleType().equals("auction"))
	{
		imgSubasta.setVisibility(View.VISIBLE);
	}
	// A null comment or the string "null" means the buyer is not rated yet; the icon's visibility
	// is set in both branches.
	if(sales.get(position).getBuyerRatingComment()==null||sales.get(position).getBuyerRatingComment().equals("null"))
	{
	/* if the product wasn't rated yet, i display the rate icon*/
		imgCal.setVisibility(View.VISIBLE);
	}
	else
	{
		imgCal.setVisibility(View.GONE);
	}

	}
catch(Exception e)
	{
	Log.e("AdapterHistorialV", "getView: error "+e.getMessage());
	}
return listItemView;	
}
}
