/*
 * Adapts a list of PurchasableMap for a grid. The count and the items come straight from the list,
 * each id is the item's position, and getView builds every cell from the item_mapa layout.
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
import com.vellelio.scrapital.model.PurchasableMap;

import java.util.ArrayList;

/**
 * Grid of the maps for sale: one cell per map with its name and its price in credits. The caller
 * sets the item click.
 */
public class MapGridAdapter extends BaseAdapter {

    private Context context;
    /**
     * The constructor keeps the caller's list by reference, so changes to it show after
     * notifyDataSetChanged.
     */
    private ArrayList<PurchasableMap> mapas = new ArrayList<>();

    public MapGridAdapter(Context context, ArrayList<PurchasableMap> mapas) {
        this.context = context;
        this.mapas = mapas;
    }

    @Override
    public int getCount() {
        return mapas.size();
    }

    @Override
    public Object getItem(int position) {
        return mapas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vistaAdapter = null;
        // A failure is only logged, so the view returned is null if inflation failed, or else a
        // partly filled cell.
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new cell is inflated on every call and convertView is never reused. The price text
            // is the price, a space and the txtcreditos string, e.g. price 50 gives "50 " followed
            // by that word.
            vistaAdapter = inflater.inflate(R.layout.item_mapa, parent, false);

            // name = street, credits = country
            ((TextView) vistaAdapter.findViewById(R.id.txtNombreMapa)).setText(mapas.get(position).getTranslatedName());
            ((TextView) vistaAdapter.findViewById(R.id.txtCreditos)).setText(mapas.get(position).getPrice() + " " + context.getString(R.string.txtcreditos));
        } catch (Exception e) {
            Log.e("MapGridAdapter", "getView: " + e.getMessage());
        }
        return vistaAdapter;
    }
}
