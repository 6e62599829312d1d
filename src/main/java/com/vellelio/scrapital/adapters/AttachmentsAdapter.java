/*
 * Shows a list of strings, one per row, as the text of the single TextView in item_adjunto; the
 * adapter only reads the list it is given.
 */
package com.vellelio.scrapital.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellelio.scrapital.R;

import java.util.ArrayList;

public class AttachmentsAdapter extends BaseAdapter
{
private Context context;
private ArrayList<String> attachments=new ArrayList<String>();
public AttachmentsAdapter(Context context, ArrayList<String> attachments)
{
this.context = context;
this.attachments = attachments;
}
@Override
public int getCount()
{
return attachments.size();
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
View listItemView = convertView;
try
		{
			// A row is inflated only when the list has none to recycle; a recycled row just gets
			// new text.
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				listItemView = inflater.inflate(R.layout.item_adjunto , parent, false);
			}
				TextView txtAdjunto=(TextView) listItemView.findViewById(R.id.txtAdjunto);
			
				// If a row fails here, the error is logged and the row comes back without updated
				// text.
				txtAdjunto.setText(attachments.get(position));
		}
		catch(Exception e)
		{
			Log.e("AdapterAdjuntos", "getView: error "+e.getMessage());
		}
		return listItemView;
	}
}
