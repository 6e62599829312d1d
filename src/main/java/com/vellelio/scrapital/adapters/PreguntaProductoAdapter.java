/*
 * Lists the questions asked on a product, each row showing the question, the answer when there is
 * one and the asker's name masked by maskName. Recycled rows from item_pregunta_producto are
 * reused. Every text view is set on each bind, so a row never keeps text from the question it
 * showed before.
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
import com.vellelio.scrapital.servicios.SendAnswerTask;
import com.vellelio.scrapital.state.AppState;

import java.util.ArrayList;

public class PreguntaProductoAdapter extends BaseAdapter{

    private Context context;
    AppState sesion=AppState.getInstance();
    private ArrayList<Question> preguntas = new ArrayList<>();
    SendAnswerTask respuestaTask=null;

    public PreguntaProductoAdapter(Context context, ArrayList<Question> preguntas){
        this.context=context;
        // Stores the caller's list itself, so getCount follows its current size.
        this.preguntas=preguntas;
    }

    /**
     * Keeps only the last two characters visible, e.g. "Pedro" becomes "***ro". Null gives "". A
     * name shorter than two characters is shown as it is.
     */
    public String maskName(String nombre){
        String nombreTransformado="";
        if(nombre!=null) {
            int cantCaracteres = nombre.length();
            for (int i = 0; i < cantCaracteres; i++) {
                // With "Al", the length 2 minus any i is at most 2, so no star is added and
                // substring(0) returns the whole name.
                if (cantCaracteres - i > 2) {
                    nombreTransformado += "*";
                }
            }
            // Math.max stops the start index going negative for an empty or one-character name,
            // which would make substring throw.
            nombreTransformado += nombre.substring(Math.max(0, cantCaracteres - 2));
        }
        return nombreTransformado;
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
                vistaAdapter = inflater.inflate(R.layout.item_pregunta_producto, parent, false);
            }
            TextView txtPregunta = (TextView) vistaAdapter.findViewById(R.id.txtPregunta);
            TextView tvRespuesta = (TextView) vistaAdapter.findViewById(R.id.tvRespuesta);
            txtPregunta.setText(preguntas.get(position).getText());
            // A due date equal to the text "null" means no answer, and the answer view is then
            // emptied, so a recycled row shows no answer of another question.
            if(!preguntas.get(position).getAnswer().equals("null")) {
                tvRespuesta.setText(preguntas.get(position).getAnswer());
            } else {
                tvRespuesta.setText("");
            }

            final TextView txtUsuarioPregunta = (TextView) vistaAdapter.findViewById(R.id.txtUsuarioPregunta);
            // A null username gives an empty name view.
            txtUsuarioPregunta.setText(maskName(preguntas.get(position).getUsername()));
        } catch (Exception ex) {
            // A failure, such as a null getAnswer() making equals throw, is only logged, and the
            // row is left partly bound.
            Log.e("AdapterPregProducto", "error"+ex.getMessage());
        }
        return vistaAdapter;
    }
}
