/*
 * Lists purchase history entries. Each row shows a product image loaded from a URL, the title, the
 * seller name masked to its last two characters, the days and hours since purchase, an auction
 * icon, a rate icon and a checkbox. Checkbox states are kept per position in the selected array,
 * which callers read through getSelected. Each getView inflates a new row, attaches a listener
 * that updates that array, and then restores the box from it.
 */
package com.vellelio.scrapital.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vellelio.scrapital.R;
import com.vellelio.scrapital.model.PurchaseHistoryEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

	public class PurchaseHistoryAdapter extends BaseAdapter  {
		private Context context;
		/**
		 * rowStates only sets the length of selected, so both have one slot per purchase at
		 * construction time and their indexes are valid only for that count.
		 */
		int[] rowStates;
		private ArrayList<PurchaseHistoryEntry> purchases=new ArrayList<PurchaseHistoryEntry>();
		private int[] selected = null;
		/**
		 * Holds the index of the row whose checkbox changed last, read from the checkbox tag.
		 */
		int position=0;
		public PurchaseHistoryAdapter(Context context, ArrayList<PurchaseHistoryEntry> purchases)
		{
			this.context = context;
			this.purchases = purchases;
			rowStates = new int[purchases.size()];
			for(int i=0;i<purchases.size();i++){
				rowStates[i]=0;
			}
			selected = new int[rowStates.length];
		}

		/**
		 * Replaces every character except the last two with '*'. For "carlos" (length 6), p = 0 to
		 * 3 each add a star and the value ends in "os", giving "****os". Values of two or fewer
		 * characters come back unchanged, and null gives an empty string.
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

		/**
		 * Returns the live array, not a copy, with 1 for checked rows and 0 for the rest.
		 */
		public int[] getSelected(){
			return selected;
		}

		@Override
		public int getCount()
		{
			return purchases.size();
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
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View listItemView = null;
			try
			{
				listItemView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_compra_historial, parent, false);

				ImageView imgProducto = (ImageView)listItemView.findViewById(R.id.imgProducto);
				ImageView imgCal = (ImageView)listItemView.findViewById(R.id.imgCalifica);
				ImageView imgSubasta = (ImageView)listItemView.findViewById(R.id.imgSubasta);
				TextView txtTituloProducto = (TextView)listItemView.findViewById(R.id.txtTituloProducto);
				TextView txtTiempo = (TextView)listItemView.findViewById(R.id.txtTiempo);
				TextView txtVendedor = (TextView)listItemView.findViewById(R.id.txtVendedor);

				// The product image URL is the base image URL resource followed by the entry's brand
				// value.
				String urlImagenProducto=context.getString(R.string.URL_IMAGENES_PRODUCTOS)+purchases.get(position).getImage();
				Picasso.with(context).load(urlImagenProducto).fit().centerCrop().into(imgProducto);

				txtTituloProducto.setText(purchases.get(position).getTitle());
				txtVendedor.setText(maskValue(purchases.get(position).getSeller()));
					 /* get now and converting date */
				SimpleDateFormat formatter = new SimpleDateFormat(  "yyyy-MM-dd HH:mm:ss" );
					 /* Converting string in date*/
				Date oldData = formatter.parse(purchases.get(position).getPurchaseDate());
							/* Now date format*/
				String relogNuevo = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( new Date());
							/* Converting string in date*/
				Date newData = null;

				try
				{
					oldData = formatter.parse(purchases.get(position).getPurchaseDate());
					newData = formatter.parse(relogNuevo);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
				Calendar nowCal = Calendar.getInstance();
				Calendar purchaseCal = Calendar.getInstance();
				purchaseCal.setTime(oldData);
				nowCal.setTime(newData);
				/* difference in days and hours*/
				long diff = nowCal.getTimeInMillis() - purchaseCal.getTimeInMillis();
				// Days are the truncated whole days and hours are the remainder, so 50 hours gives
				// toDays 2 and 50 - 48 = 2, shown as "2 Dias 2 Horas".
				txtTiempo.setText(TimeUnit.MILLISECONDS.toDays(diff) + " Dias "+ (TimeUnit.MILLISECONDS.toHours(diff) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(diff))) + " Horas");
				/* if the product was bought in auction process, retrieve the auction icon*/
				if(purchases.get(position).getPublicationType().equals("auction"))
				{
					imgSubasta.setVisibility(View.VISIBLE);
				}
				/* if the product doesn't have reviews, i display the rate icon*/
				if(purchases.get(position).getSellerRatingComment()==null||purchases.get(position).getSellerRatingComment().equals("null"))
				{
				// A null comment or the string "null" means the seller is not rated yet, so the
				// rate icon is shown; otherwise the layout's default visibility stays.
				imgCal.setVisibility(View.VISIBLE);
				}

				final CheckBox chk = (CheckBox)listItemView.findViewById(R.id.chkRuta);
				// The tag carries the row's position to the listener, which reads it back instead
				// of capturing the parameter.
				chk.setTag(position);
				chk.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						PurchaseHistoryAdapter.this.position = (Integer)buttonView.getTag();
						 /** update row states. a checked state corresponds to a 1 in the states array */
						if(!buttonView.isChecked())
							selected[PurchaseHistoryAdapter.this.position]=0;
						else
							selected[PurchaseHistoryAdapter.this.position]=1;
					}
				});
				// The listener is attached before the state is restored, so setChecked here fires
				// it and writes the same value back into selected.
				if (selected[position]==0)
				{
					chk.setChecked(false);
					
				}
				else
				{
					chk.setChecked(true);
					
				}
			}
			catch(Exception e)
			{
				Log.e("AdapterHistorial", "getView: error "+e.getMessage());
			}
			return listItemView;	
		}
	}
