/*
 * Shows a grid of questions. onCreateView hands the GridView to QuestionsGridTask, which loads the
 * questions in the background and fills the grid itself. onDestroyView cancels that task so it
 * doesn't outlive its view.
 */
package com.vellelio.scrapital;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.vellelio.scrapital.model.Question;
import com.vellelio.scrapital.servicios.QuestionsGridTask;
import com.vellelio.scrapital.servicios.WishlistTask;
import com.vellelio.scrapital.state.AppState;

import java.util.ArrayList;

public class PreguntasFragment extends Fragment {
    private  FragmentActivity host;
    Context context=null;
    private WishlistTask loader=null;
    AppState dataManager= AppState.getInstance();
    private ArrayList<Question> questions=new ArrayList<>();
    QuestionsGridTask questionsTask = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup contenedor, Bundle savedInstanceState) {
        View view = null;
        // A failure while building the view is only logged. If inflation fails, the returned view
        // is null.
        try{
            context=this.getActivity();
            view = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.fragment_preguntas, null);
            GridView gvQuestions = (GridView)view.findViewById(R.id.lvPreguntas);
            // The task receives the grid directly. The fragment keeps none of the loaded data, so
            // a new view always needs a new task.
            questionsTask = new QuestionsGridTask(context, gvQuestions);
            questionsTask.execute((Void) null);
        }catch(Exception e){
            Log.e("PreguntasFragment", "onCreateView: error " + e.getMessage());
        }
        return view;
    }

    // A load still running when the view goes is dropped; a new view starts its own.
    @Override
    public void onDestroyView() {
        if (questionsTask != null) {
            questionsTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the host activity is not a FragmentActivity.
        host = (FragmentActivity) activity;
        super.onAttach(activity);
    }

}
