/*
 * Loads a publication's questions: form() sends its slug, read() appends one Question per entry of
 * the reply's "questions" array, and onPostExecute sets adapter() on the list. QuestionsGridTask
 * follows the same path with its own URL, form and adapter.
 */
package com.vellelio.scrapital.servicios;

import android.content.Context;
import android.net.Uri;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.vellelio.scrapital.R;
import com.vellelio.scrapital.adapters.PreguntaAdapter;
import com.vellelio.scrapital.model.Question;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the questions asked on a publication, with their answers, into the question dialog's list.
 */
public class QuestionsLoadTask extends FormTask {

    /**
     * Package-private so subclass adapters are built over this same list; read() only appends to
     * it.
     */
    ArrayList<Question> questions = new ArrayList<Question>();
    /**
     * Typed as AbsListView so either a ListView or a GridView can receive the adapter.
     */
    AbsListView list = null;
    private String slug = null;

    public QuestionsLoadTask(Context context, ListView list, String slug) {
        this(context, R.string.URL_OBTEN_PREGUNTAS_PUBLICACION, list, slug);
    }

    QuestionsLoadTask(Context context, int url, AbsListView list, String slug) {
        super(context, url);
        this.list = list;
        this.slug = slug;
    }

    /** The rows that show the questions. */
    BaseAdapter adapter() {
        return new PreguntaAdapter(context, questions);
    }

    @Override
    protected Uri.Builder form() {
        return new Uri.Builder().appendQueryParameter("slug", slug);
    }

    /** An unanswered question keeps the answer "null", as the adapters expect. */
    @Override
    protected void read(JSONObject answer) throws JSONException {
        // org.json's getJSONArray and getString throw JSONException when a key is missing, so one
        // incomplete entry ends the read, and the entries added before it stay in the list.
        JSONArray items = answer.getJSONArray("questions");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Question question = new Question();
            question.setText(item.getString("question"));
            question.setAnswer(item.getString("answer"));
            question.setUsername(item.getString("username"));
            question.setPublicationTitle(item.getString("title_publishing"));
            question.setId(item.getString("id_question"));
            questions.add(question);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Only a failure goes on to FormTask's onPostExecute; a success just swaps in the new
        // adapter.
        if (success) {
            list.setAdapter(adapter());
        } else {
            super.onPostExecute(success);
        }
    }
}
