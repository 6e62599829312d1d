/*
 * Backs a grid with a list of Subcategory. The count and the items come from the list, and each id
 * is the item's position. getView inflates item_subcategoria on each call, sets the name, and has
 * Picasso load the image into the cell's ImageView.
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
import com.vellelio.scrapital.model.Subcategory;

import java.util.ArrayList;

/**
 * Home grid: one cell per subcategory of the chosen category, with its name and image. The caller
 * sets the item click.
 */
public class SubcategoryAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, as passed to the constructor.
     */
    private ArrayList<Subcategory> subcategorias = new ArrayList<>();

    public SubcategoryAdapter(Context context, ArrayList<Subcategory> subcategorias, String idCategoria) {
        this.context = context;
        this.subcategorias = subcategorias;
    }

    @Override
    public int getCount() {
        return subcategorias.size();
    }

    @Override
    public Object getItem(int position) {
        return subcategorias.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vistaAdapter = null;
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh cell on each call; convertView is not reused.
            vistaAdapter = inflater.inflate(R.layout.item_subcategoria, parent, false);

            TextView txtSubcategoria = (TextView) vistaAdapter.findViewById(R.id.txtSubcategoria);
            ImageView imgSubcategoria = (ImageView) vistaAdapter.findViewById(R.id.imgSubcategoria);

            txtSubcategoria.setText(subcategorias.get(position).getName());
            // The URL is the URL_IMAGENES string with the image name appended directly, e.g.
            // ".../img/" and "a.png" give ".../img/a.png". Picasso loads it in the background, so
            // the cell is returned before the image arrives.
            Picasso.with(context).load(context.getString(R.string.URL_IMAGENES) + subcategorias.get(position).getImage()).into(imgSubcategoria);
        } catch (Exception e) {
            // Errors are only logged, so the returned view may be null or partly filled.
            Log.e("SubcategoryAdapter", "getView: " + e.getMessage());
        }
        return vistaAdapter;
    }
}
