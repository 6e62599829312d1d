/*
 * Lists questions for the user to answer: each row has the question, the asker's masked name, the
 * publication title and an answer box. Tapping a row's primary answer button stores its position
 * in posicionAbierta and calls notifyDataSetChanged. The rebind then opens the box only on that
 * row and closes the others. The send button reads the row's EditText and starts a SendAnswerTask
 * for that question. layoutRespuesta and vistaActual are overwritten on every bind, so they point
 * at the last row bound, not at the tapped one.
 */
package com.vellelio.scrapital.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.model.Question;
import com.vellelio.scrapital.servicios.SendAnswerTask;
import com.vellelio.scrapital.state.AppState;

import java.util.ArrayList;

public class PreguntaFragmentAdapter extends BaseAdapter{

    private Context context;
    private ArrayList<Question> preguntas = new ArrayList<>();
    /**
     * Reassigned in each getView call, so the click log reads the answer layout of whichever row
     * was bound last.
     */
    LinearLayout layoutRespuesta=null;
    AppState sesion=AppState.getInstance();
    /**
     * -1 means no row has been opened yet. Until a tap sets it, getView leaves each answer layout
     * as inflated, or as a recycled view last had it.
     */
    private int posicionAbierta=-1;
    SendAnswerTask respuestaTask=null;

    View vistaActual=null;

    public PreguntaFragmentAdapter(Context context, ArrayList<Question> preguntas){
        this.context=context;
        this.preguntas=preguntas;
    }

    /**
     * Replaces all but the last two characters with "*", e.g. "Maria" becomes "***ia". Null gives
     * "". A name shorter than two characters is shown as it is.
     */
    public String maskName(String nombre){
        String nombreTransformado="";
        if(nombre!=null) {
            int cantCaracteres = nombre.length();
            for (int i = 0; i < cantCaracteres; i++) {
                // One star is added for each character beyond the last two, and none for shorter
                // names: for length 4 the test holds only at i = 0 and 1.
                if (cantCaracteres - i > 2) {
                    nombreTransformado += "*";
                }
            }
            // Math.max keeps the start at 0 for names of length 0 or 1, where length - 2 would be
            // negative and substring would throw.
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
                vistaAdapter = inflater.inflate(R.layout.item_pregunta_fragment, parent, false);
            }

            // The tag carries the position this view is bound to now, since a reused convertView
            // is rebound to other positions. A view rebound to another question drops the answer
            // typed for the one it showed.
            if (!Integer.valueOf(position).equals(vistaAdapter.getTag())) {
                ((EditText) vistaAdapter.findViewById(R.id.etRespuesta)).setText("");
            }
            vistaAdapter.setTag(position);
            // Holds whichever view getView returned last, whatever position it shows.
            vistaActual=vistaAdapter;

            final TextView txtPregunta = (TextView) vistaAdapter.findViewById(R.id.txtPregunta);
            final EditText etRespuesta = (EditText) vistaAdapter.findViewById(R.id.etRespuesta);


            txtPregunta.setText(preguntas.get(position).getText());
            layoutRespuesta = (LinearLayout) vistaAdapter.findViewById(R.id.lyRespuesta);

            final TextView txtUsuarioPregunta=(TextView)vistaAdapter.findViewById(R.id.txtUsuarioPregunta);
            final TextView txtPublicacionPregunta=(TextView)vistaAdapter.findViewById(R.id.txtPublicacionPregunta);

            // The asker's name is shown masked.
            txtUsuarioPregunta.setText(maskName(preguntas.get(position).getUsername()));
            txtPublicacionPregunta.setText(preguntas.get(position).getPublicationTitle());

            LinearLayout lyResponderPrimario=(LinearLayout)vistaAdapter.findViewById(R.id.lyBtnResponderPrimario);

            if(posicionAbierta!=-1){
                if(posicionAbierta==position){
                    layoutRespuesta.setVisibility(View.VISIBLE);
                }
                else{
                    layoutRespuesta.setVisibility(View.GONE);
                }
            }

            lyResponderPrimario.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is set again on every bind, so a recycled view always carries
                    // the position it shows now, not the one it was created for.
                    posicionAbierta=position;
                    Log.e("AdapterPregFragment", "onClick: lyRespuesta.getId(): "+layoutRespuesta.getId() );
                    Log.e("AdapterPregFragment", "onClick: view.getId(): "+view.getId() );
                    notifyDataSetChanged();
                }
            });

            final LinearLayout btnResponder=(LinearLayout) vistaAdapter.findViewById(R.id.btnResponder);
            btnResponder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Empty text is not sent and a short toast is shown instead. Each tap with
                    // text starts a new SendAnswerTask with the question's getId() and the
                    // typed answer.
                    if(!etRespuesta.getText().toString().isEmpty()) {
                        // respuestaTask keeps only the task from the latest tap. The question id
                        // comes from the position captured when this row was last bound.
                        respuestaTask = new SendAnswerTask(context, preguntas.get(position).getId().toString(), etRespuesta.getText().toString());
                        respuestaTask.execute((Void) null);
                    }
                    else{
                        Toast.makeText(context,context.getResources().getString(R.string.sin_respuesta),Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception ex) {
            // Errors are only logged, and the view is returned as far as it was bound.
            Log.e("AdapterPregFragment", "error"+ex.getMessage());
        }
        return vistaAdapter;
    }
}
