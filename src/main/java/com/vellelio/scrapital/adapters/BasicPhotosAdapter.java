/*
 * Shows picked images as list rows, each with the local image file loaded by Picasso as its
 * background and a numbered caption. Rows are recycled when the list view offers one, and errors
 * are logged rather than thrown.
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
import com.vellelio.scrapital.model.PickedImage;

import java.io.File;
import java.util.ArrayList;

public class BasicPhotosAdapter extends BaseAdapter
{
private Context context;
private ArrayList<PickedImage> photos=new ArrayList<PickedImage>();
public BasicPhotosAdapter(Context context, ArrayList<PickedImage> photos)
{
this.context = context;
this.photos = photos;
}
@Override
public int getCount()
{
return photos.size();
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
public View getView(int position, View convertView, final ViewGroup parent)
{
View listItemView = convertView;
try
	{
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listItemView = inflater.inflate(R.layout.item_venta_basica , parent, false);
		}
		ImageView imgFotoBackground=(ImageView) listItemView.findViewById(R.id.imgFotoBackground);
		TextView txtImagen=(TextView) listItemView.findViewById(R.id.txtImagen);
		// Captions count from 1, so position 0 shows the txt_imagen text followed by " 1".
		txtImagen.setText(context.getResources().getString(R.string.txt_imagen)+" "+(position+1));
        // The image is read from the picked image's file path, resized to the view's measured size
        // and center-cropped so it fills the row.
        Picasso.with(context).load(new File(photos.get(position).getPath())).fit().centerCrop().into(imgFotoBackground);
		}
	catch(Exception e)
	{
		Log.e("AdapterFotosPubBasica", "getView: error "+e.getMessage());
	}
	return listItemView;	
}
}
