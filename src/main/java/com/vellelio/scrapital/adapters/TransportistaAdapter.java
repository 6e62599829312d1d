/*
 * Shows a checkbox and a Picasso-loaded image for each carrier, inflating a new row on every
 * getView call. Checked state is restored from seleccionados, which holds the positions checked
 * through this adapter. The matching carrier ids go to the AppState singleton's list, which
 * outlives this adapter. The check listener keeps both in step: checking adds to each, and
 * unchecking removes from each.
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

import com.squareup.picasso.Picasso;
import com.vellelio.scrapital.R;
import com.vellelio.scrapital.model.Carrier;
import com.vellelio.scrapital.state.AppState;

import java.util.ArrayList;

/**
 * Carrier checklist. Each checked carrier's getId() is kept in the session's getSelectedCarrierIds()
 * list and its position in seleccionados.
 */
public class TransportistaAdapter extends BaseAdapter{

    private Context context;
    private ArrayList<Carrier> transportistas = new ArrayList<>();
    AppState sesion=AppState.getInstance();
    /**
     * Positions, not ids, of rows checked through this adapter. It starts empty for each new
     * adapter instance.
     */
    ArrayList<Integer> seleccionados=new ArrayList<>();

    public TransportistaAdapter (Context context, ArrayList<Carrier> transportistas){
        AppState.getInstance();
        this.context=context;
        this.transportistas=transportistas;
    }

    @Override
    public int getCount() {
        return transportistas.size();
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
        View vistaAdapter=null;
        try{
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vistaAdapter = inflater.inflate(R.layout.item_transportistas_fragment, parent, false);

            CheckBox chkTransportista=(CheckBox)vistaAdapter.findViewById(R.id.chkTransp);
            ImageView imgTransportista=(ImageView)vistaAdapter.findViewById(R.id.imgTransportista);
            String urlImagen=context.getString(R.string.URL_IMAGENES_CARRIERS)+transportistas.get(position).getImage();
            Picasso.with(context).load(urlImagen).into(imgTransportista);

            // setChecked runs before the listener is attached to this freshly inflated row, so
            // restoring the state does not add the id again.
            if (seleccionados.contains(position)) {
                chkTransportista.setChecked(true);
            }
            else {
                chkTransportista.setChecked(false);
            }

            chkTransportista.setTag(position);
            chkTransportista.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        sesion.getSelectedCarrierIds().add(transportistas.get(position).getId());
                    }
                    else{
                        sesion.getSelectedCarrierIds().remove(transportistas.get(position).getId());
                    }

                    if (isChecked) {
                        seleccionados.add(position);
                    }
                    else {
                        if(seleccionados.contains(position)){
                            // Integer.valueOf makes remove drop the element equal to position, not
                            // the element at index position.
                            seleccionados.remove(Integer.valueOf(position));
                        }
                    }
                }
            });

        }catch (Exception ex){
            // Errors are only logged. The row comes back null if inflation failed.
            Log.e("AdapterTransportFrag", "error"+ex.getMessage());
        }
        return vistaAdapter;
    }
}
