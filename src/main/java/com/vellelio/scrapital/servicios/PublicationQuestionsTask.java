package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.vellelio.scrapital.adapters.PreguntaProductoAdapter;

/**
 * The owner's view of the questions on an active publication of theirs: the block that holds them
 * shows only when there are some.
 */
public class PublicationQuestionsTask extends QuestionsLoadTask {

    private LinearLayout block = null;

    public PublicationQuestionsTask(Context context, String slug, LinearLayout block, ListView list) {
        super(context, list, slug);
        this.block = block;
    }

    @Override
    BaseAdapter adapter() {
        return new PreguntaProductoAdapter(context, questions);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        block.setVisibility(questions.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
