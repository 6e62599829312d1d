/*
 * Builds a product card for each Publication, inflating a new item_producto view on every getView
 * call and ignoring convertView, so nothing carries over between rows. Each card gets a
 * Picasso-loaded image, a title shortened by truncateDescription, the description, a price line
 * with its unit, an auction icon and a countdown to getEndDate(). The countdown shows days, hours,
 * minutes and seconds only while the end is later than now and getStatus() is "1". Otherwise the
 * finished layout replaces it. Any exception is logged, and the card is returned as far as it was
 * built.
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

public class ProductoAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Publication> productos = new ArrayList<>();
    AppState sesion=AppState.getInstance();
    /**
     * Set once by the constructor. When true, the favourite icon shows on every row.
     */
    boolean mostrarFavorito=false;

    public ProductoAdapter(Context context, ArrayList<Publication> productos,boolean mostrarFavorito){
        this.context=context;
        this.productos=productos;
        this.mostrarFavorito=mostrarFavorito;
    }

    /**
     * Shortens text longer than 30 characters at a space and adds "...". For "Chatarra de cobre
     * limpio por tonelada" (37 characters) the last space is at index 28, so the else branch gives
     * "Chatarra de cobre limpio por...". Text of 30 characters or fewer comes back unchanged.
     */
    public String truncateDescription(String txtDescripcion){
        String txtTruncado="";
        try {
            if (txtDescripcion.length() > 30) {
                int indexUltimoEspacio=txtDescripcion.lastIndexOf(" ");
                // When the last space lies past index 30, the text is first cut to 30 characters
                // and then cut again at the last space inside that prefix.
                if (indexUltimoEspacio>30){
                    txtDescripcion = txtDescripcion.substring(0, 30);
                    int indexUltimoEspacio2=txtDescripcion.lastIndexOf(" ");
                    txtTruncado = txtDescripcion.substring(0, indexUltimoEspacio2);
                    txtTruncado+="...";
                }else{
                        // With no space at all, lastIndexOf gives -1 and substring throws, which
                        // the catch handles.
                        txtTruncado = txtDescripcion.substring(0, indexUltimoEspacio);
                        txtTruncado += "...";
                }
            } else {
                txtTruncado = txtDescripcion;
            }
        }catch (Exception ex){
            // The catch returns txtDescripcion as it stands: the whole text for a spaceless input,
            // null for null input, but only the bare 30-character prefix, without dots, when that
            // prefix held no space.
            txtTruncado=txtDescripcion;
        }
        return txtTruncado;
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
            Picasso.with(context).load(urlImagenProducto).fit().centerCrop().into(imgProducto);

            txtTituloProducto.setText(truncateDescription(productos.get(position).getTitle()));
            txtDescripcionProducto.setText(productos.get(position).getDescription());

            String unidadVenta="";
            // The unit is getCustomUnit() unless it is null or the text "null"; in either of those
            // cases getUnit() is used.
            if(productos.get(position).getCustomUnit()!=null) {
                if (!productos.get(position).getCustomUnit().equals("null")) {
                    unidadVenta = productos.get(position).getCustomUnit();
                } else {
                    unidadVenta = productos.get(position).getUnit();
                }
            }
            else{
                unidadVenta = productos.get(position).getUnit();
            }

            // Concatenated as prefix, price, suffix and unit: "$", "10.50", "USD" and "kg" give "$
            // 10.50 USD / kg".
            String precioProducto = productos.get(position).getPricePrefix() + " " + productos.get(position).getPrice() + " " + productos.get(position).getPriceSuffix() + " / " + unidadVenta;
            txtPrecioProducto.setText(precioProducto);

            //Si el producto esta en subasta, se muestra el icono de la subasta
            if(productos.get(position).getType().equals("auction")){
                imgSubasta.setVisibility(View.VISIBLE);
            }
            else{
                imgSubasta.setVisibility(View.GONE);
            }


            SimpleDateFormat formatoFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String fechaFin=productos.get(position).getEndDate();
            // An end date that does not match yyyy-MM-dd HH:mm:ss throws ParseException to the
            // outer catch, so the countdown keeps its inflated text.
            Date dateFin=formatoFecha.parse(fechaFin);
            formatoFecha.parse(formatoFecha.format(dateFin));



            formatoFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            // Formatting now and parsing it back drops the milliseconds, so both dates have
            // whole-second precision in the default time zone.
            String fhCurrentStr = formatoFecha.format(date);

            Date fhCurrent=null;

            try {
                dateFin=formatoFecha.parse(fechaFin);
                fhCurrent=formatoFecha.parse(fhCurrentStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if(dateFin.getTime()>fhCurrent.getTime()) {
                // Only status "1" with an end still ahead gets a countdown. Any other status, or
                // an end at or before now, shows the finished layout.
                if(productos.get(position).getStatus().equals("1")) {
                    Calendar fhCurrentCal = Calendar.getInstance();
                    Calendar fhFinalizaCal = Calendar.getInstance();

                    fhFinalizaCal.setTime(dateFin);
                    fhCurrentCal.setTime(fhCurrent);

                    long nowMillis = fhCurrentCal.getTimeInMillis();
                    long endMillis = fhFinalizaCal.getTimeInMillis();
                    long diff = endMillis - nowMillis;

                    txtTextoDia.setText(context.getResources().getString(R.string.txt_dias));
                    txtTextoHora.setText(context.getResources().getString(R.string.txt_horas));
                    txtTextoMinutos.setText(context.getResources().getString(R.string.txt_minutos));
                    txtTextoSegundos.setText(context.getResources().getString(R.string.txt_segundos));

                    // Each unit is the total in that unit minus the part already counted by the
                    // larger unit. For diff 93,784,000 ms, toDays gives 1, 26 - 24 gives 2 hours,
                    // 1563 - 1560 gives 3 minutes and 93784 - 93780 gives 4 seconds.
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
                lyTiempoFinalia.setVisibility(View.GONE);
                lyFinalizado.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
                Log.e("AdapterProductos", "getView: error " + ex.getMessage());
        }
        return vistaAdapter;
    }
}
