/*
 * Builds a search-result card for each Publication, inflating a new item_producto view on every
 * getView call and ignoring convertView. Each card gets a Picasso image from
 * URL_IMAGENES_PRODUCTOS plus getImage(), the full title and description, and either a price line
 * or the txt_subasta text when the price is "0.00". It also gets an auction icon for type
 * "auction" and a countdown to getEndDate(). The countdown runs only while the end is later than
 * now and getStatus() is "1"; otherwise the finished layout is shown.
 */
package com.vellelio.scrapital.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vellelio.scrapital.R;
import com.vellelio.scrapital.model.Publication;
import com.vellelio.scrapital.state.AppState;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ProductoResultadoAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Publication> productos = new ArrayList<Publication>();
    AppState sesion=AppState.getInstance();
    /**
     * Set once by the constructor. When true, the favourite icon shows on every card.
     */
    boolean mostrarFavorito=false;

    public ProductoResultadoAdapter(Context context, ArrayList<Publication> productos, boolean mostrarFavorito){
        this.context=context;
        this.productos=productos;
        this.mostrarFavorito=mostrarFavorito;
    }

    @Override
    public int getCount() {
        return productos.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Starts null, so a failure during inflation returns null to the list.
        View vistaAdapter = null;
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vistaAdapter = inflater.inflate(R.layout.item_producto, parent, false);
            if(mostrarFavorito) {
                ImageView imgFavorito=(ImageView) vistaAdapter.findViewById(R.id.imgFavorito);
                imgFavorito.setVisibility(View.VISIBLE);
            }
            ImageView imgProducto = (ImageView) vistaAdapter.findViewById(R.id.imgProducto);
            ImageView imgSubasta = (ImageView) vistaAdapter.findViewById(R.id.imgSubasta);
            TextView txtTituloProducto = (TextView) vistaAdapter.findViewById(R.id.txtTituloProducto);
            TextView txtDescripcionProducto = (TextView) vistaAdapter.findViewById(R.id.txtDescripcionProducto);
            TextView txtPrecioProducto = (TextView) vistaAdapter.findViewById(R.id.txtPrecioProducto);

            TextView txtDias = (TextView) vistaAdapter.findViewById(R.id.txtDias);
            TextView txtTextoDia = (TextView) vistaAdapter.findViewById(R.id.txt_diasTexto);

            TextView txtHora = (TextView) vistaAdapter.findViewById(R.id.txtHora);
            TextView txtTextoHora = (TextView) vistaAdapter.findViewById(R.id.txt_horaTexto);

            TextView txtMinutos = (TextView) vistaAdapter.findViewById(R.id.txtMinutos);
            TextView txtTextoMinutos = (TextView) vistaAdapter.findViewById(R.id.txt_minutosTexto);

            TextView txtSegundos = (TextView) vistaAdapter.findViewById(R.id.txtSegundos);
            TextView txtTextoSegundos = (TextView) vistaAdapter.findViewById(R.id.txt_segundosTexto);

            LinearLayout lyTiempoFinalia = (LinearLayout) vistaAdapter.findViewById(R.id.lyTiempoFinaliza);
            LinearLayout lyFinalizado=(LinearLayout) vistaAdapter.findViewById(R.id.lyFinalizado);

            String urlImagenProducto = context.getString(R.string.URL_IMAGENES_PRODUCTOS) + productos.get(position).getImage();
            // fit() and centerCrop() scale the image to fill the image view's bounds and crop any
            // overflow.
            Picasso.with(context).load(urlImagenProducto).fit().centerCrop().into(imgProducto);

            // The title is shown whole, without truncation.
            txtTituloProducto.setText(productos.get(position).getTitle());
            txtDescripcionProducto.setText(productos.get(position).getDescription());

            String unidadVenta="";
            if(productos.get(position).getCustomUnit()!=null) {
                // The custom unit is used unless it is null or the text "null", in which case
                // getUnit() is used.
                if (!productos.get(position).getCustomUnit().equals("null")) {
                    unidadVenta = productos.get(position).getCustomUnit();
                } else {
                    unidadVenta = productos.get(position).getUnit();
                }
            }
            else{
                unidadVenta = productos.get(position).getUnit();
            }
            // Only a price of exactly the text "0.00" shows txt_subasta instead of a price line.
            // "0" or "0.0" still print as a price.
            if(!productos.get(position).getPrice().equals("0.00")) {
                String precioProducto = productos.get(position).getPricePrefix() + " " + productos.get(position).getPrice() + " " + productos.get(position).getPriceSuffix() + " / " + unidadVenta;
                txtPrecioProducto.setText(precioProducto);
            }
            else{
                txtPrecioProducto.setText(context.getString(R.string.txt_subasta));
            }

            //Si el producto esta en subasta, se muestra el icono de la subasta
            if(productos.get(position).getType().equals("auction")){
                imgSubasta.setVisibility(View.VISIBLE);
            }
            else{
                imgSubasta.setVisibility(View.GONE);
            }



            SimpleDateFormat formatoFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String fechaFin=productos.get(position).getEndDate();
            // An end date not in yyyy-MM-dd HH:mm:ss throws ParseException to the outer catch, and
            // the countdown keeps its inflated text.
            Date dateFin=formatoFecha.parse(fechaFin);
            formatoFecha.parse(formatoFecha.format(dateFin));


            formatoFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            // Round-tripping now through the same pattern drops milliseconds, so both dates
            // compare at whole seconds.
            String fhCurrentStr = formatoFecha.format(date);

            Date fhCurrent=null;

            try {
                dateFin=formatoFecha.parse(fechaFin);
                fhCurrent=formatoFecha.parse(fhCurrentStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if(dateFin.getTime()>fhCurrent.getTime()) {
                // Status "1" with a future end gets the countdown. Any other status shows the
                // finished layout.
                if(productos.get(position).getStatus().equals("1")) {
                    Calendar fhCurrentCal = Calendar.getInstance();
                    Calendar fhFinalizaCal = Calendar.getInstance();

                    fhFinalizaCal.setTime(dateFin);
                    fhCurrentCal.setTime(fhCurrent);

                    long nowMillis = fhCurrentCal.getTimeInMillis();
                    long endMillis = fhFinalizaCal.getTimeInMillis();
                    // diff is positive here, since this branch runs only when the end is after
                    // now.
                    long diff = endMillis - nowMillis;

                    txtTextoDia.setText(context.getResources().getString(R.string.txt_dias));
                    txtTextoHora.setText(context.getResources().getString(R.string.txt_horas));
                    txtTextoMinutos.setText(context.getResources().getString(R.string.txt_minutos));
                    txtTextoSegundos.setText(context.getResources().getString(R.string.txt_segundos));

                    // For diff 3,725,000 ms: 0 days, 1 - 0 gives 1 hour, 62 - 60 gives 2 minutes
                    // and 3725 - 3720 gives 5 seconds.
                    txtDias.setText("" + TimeUnit.MILLISECONDS.toDays(diff));
                    txtHora.setText("" + (TimeUnit.MILLISECONDS.toHours(diff) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(diff))));
                    txtMinutos.setText("" + (TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diff))));
                    txtSegundos.setText("" + (TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff))));
                }
                else{
                    lyTiempoFinalia.setVisibility(View.GONE);
                    lyFinalizado.setVisibility(View.VISIBLE);
                }
            }
            else{
                // An end at or before now also replaces the countdown with the finished layout.
                lyTiempoFinalia.setVisibility(View.GONE);
                lyFinalizado.setVisibility(View.VISIBLE);
            }
        }catch (Exception ex){
            // Errors are only logged, and the card is returned as far as it was filled.
            Log.e("AdapterProdRes", "getView: error "+ex.getMessage());
        }
        return vistaAdapter;
    }
}
