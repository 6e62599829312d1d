/*
 * Binds each Question to a row inflated from item_pregunta, reusing the recycled convertView when
 * one is passed. getView shows the question text, and shows the answer only when getAnswer() is
 * not the literal text "null". Otherwise the answer view is emptied and hidden. getItem and
 * getItemId return null and 0 for every position, so callers reach items through the list they
 * passed in.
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
import com.vellelio.scrapital.model.Question;

import java.util.ArrayList;

/**
 * Read-only list of question rows: each Question shows getText() as the question and
 * getAnswer() as the answer.
 */
public class PreguntaAdapter extends BaseAdapter{

    private Context context;
    private ArrayList<Question> preguntas = new ArrayList<>();

    public PreguntaAdapter(Context context, ArrayList<Question> preguntas){
        this.context=context;
        // The caller's list is stored by reference, so later changes to it appear once the list
        // view is refreshed.
        this.preguntas=preguntas;
    }

    @Override
    public int getCount() {
        return preguntas.size();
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
        View vistaAdapter = convertView;
        try {
            if (vistaAdapter == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vistaAdapter = inflater.inflate(R.layout.item_pregunta, parent, false);
            }
            TextView txtPregunta = (TextView) vistaAdapter.findViewById(R.id.txtPregunta);
            TextView txtRespuesta = (TextView) vistaAdapter.findViewById(R.id.txtRespuesta);

            txtPregunta.setText(preguntas.get(position).getText());
            txtRespuesta.setText(!preguntas.get(position).getAnswer().equals("null") ? preguntas.get(position).getAnswer() : "");

            //Si la respuesta esta vacia, la ocultamos
            txtRespuesta.setVisibility(preguntas.get(position).getAnswer().equals("null") ? View.GONE : View.VISIBLE);
        } catch (Exception ex) {
            // A binding error is only logged. The row is returned as far as it was filled, or null
            // if inflation itself failed.
            Log.e("AdapterPreguntas", "getView: error " + ex.getMessage());
        }
        return vistaAdapter;
    }
}
