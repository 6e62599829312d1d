/*
 * Shows one checkbox row per addon and keeps the session's selected addon ids in step with the
 * boxes. getView sets the label and cost text, restores the checked state from the selected ids,
 * and locks active addons as checked and selected. It then attaches a listener that adds or
 * removes the addon's id on each toggle.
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
import android.widget.TextView;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.model.Addon;
import com.vellelio.scrapital.state.AppState;

import java.util.ArrayList;

public class AddonsAdapter extends BaseAdapter
{
private Context context;
private ArrayList<Addon> addons=new ArrayList<Addon>();
AppState session=AppState.getInstance();
	
public AddonsAdapter(Context context, ArrayList<Addon> addons)
{
this.context = context;
this.addons = addons;
this.session=AppState.getInstance();
}
@Override
public int getCount()
{
return addons.size();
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
View listItemView = convertView;
try
		{
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				listItemView = inflater.inflate(R.layout.item_addons_fragment , parent, false);
			}
				final CheckBox chk=(CheckBox) listItemView.findViewById(R.id.chkAddon);
				chk.setText(addons.get(position).getLabel());
				TextView txtCreditos=(TextView) listItemView.findViewById(R.id.txtCreditos);
				// A cost of 5 reads as the first resource, then " 5 ", then the second resource.
				txtCreditos.setText(context.getResources().getString(R.string.txt_costo_creditos1)+" "+addons.get(position).getCost()+" "+context.getResources().getString(R.string.txt_costo_creditos2));
				// In a free trial, where getFreeTrial is the string "true", the addon with id "2"
				// shows a fixed gift text instead of its cost.
				if(session.getFreeTrial().equals("true")&& addons.get(position).getId().equals("2"))
				{
					txtCreditos.setText("Regalo por prueba gratis");
				}

				// A recycled row drops the listener of the addon it showed before, and shows this
				// addon checked only when its title is in the search terms.
				chk.setOnCheckedChangeListener(null);
				// The old listener was cleared first, so restoring the state here does not add or
				// remove any id.
				chk.setChecked(session.getSelectedAddonIds().contains(addons.get(position).getId()));
				chk.setClickable(true);

				// Active addons are checked, cannot be toggled, and have their id added each time
				// the row is shown.
				if (addons.get(position).isActive()) {
					chk.setChecked(true);
					chk.setClickable(false);
					session.getSelectedAddonIds().add(addons.get(position).getId());
				}

				// The listener captures position, so it edits the id of the addon this row now
				// shows; the next getView for this view replaces it.
				chk.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						if (isChecked)
						{
							session.getSelectedAddonIds().add(addons.get(position).getId());
						}
						else
						{
							session.getSelectedAddonIds().remove(addons.get(position).getId());
						}
					}
				});
			}
		catch(Exception e)
		{
			Log.e("AdapterAddonsFrag", "error"+e.getMessage());
		}
		return listItemView;	
	}
}
