package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.adapters.PreguntaFragmentAdapter;

/**
 * The questions still unanswered on all of the user's publications, each with its answer panel.
 */
public class QuestionsGridTask extends QuestionsLoadTask {

    public QuestionsGridTask(Context context, GridView grid) {
        super(context, R.string.URL_OBTEN_PREGUNTAS_VENDEDOR, grid, null);
    }

    @Override
    BaseAdapter adapter() {
        return new PreguntaFragmentAdapter(context, questions);
    }

    @Override
    protected Uri.Builder form() {
        return new Uri.Builder().appendQueryParameter("id_user", session.getUserId());
    }
}
