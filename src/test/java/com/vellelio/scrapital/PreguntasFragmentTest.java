/*
 * Seeds a seller with one simple PET sale and two questions from different buyers, logs in as the
 * seller, and opens the main screen with the question-notification extra so the questions fragment
 * fills the frame. The test then drives the grid's adapter by hand, reusing one row view across
 * positions the way scrolling does. This checks that an answer typed for one question is not sent
 * for another. It also checks that the answer that was sent appears on the owner's product screen.
 */
package com.vellelio.scrapital;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The seller's questions, in the main screen's frame as a question's notification opens it. */
@RunWith(RobolectricTestRunner.class)
public class PreguntasFragmentTest {

    @Test
    public void answersAQuestionButNotWithAnEmptyAnswer() throws Exception {
        TestBackEnd.start();
        String seller = Seed.user("vende1", true);
        JSONObject bottles = Seed.industrial(seller, "Botellas PET", "simple");
        // Each of two buyers with complete account data asks one question; the first question
        // asked is expected at grid position 0.
        TestBackEnd.post("envia_pregunta", "id_user", Seed.user("compra1", true),
                "id_publicacion", bottles.getString("id_publishing"), "pregunta", "¿Están limpias?");
        TestBackEnd.post("envia_pregunta", "id_user", Seed.user("compra2", true),
                "id_publicacion", bottles.getString("id_publishing"), "pregunta", "¿Hay factura?");
        Seed.login(seller);

        // As the tap on a question's notification opens it.
        MainActivity host = Seed.mainScreen(new Intent().putExtra("TIPO_NOTIFICACION", "NOTIFICACION_PREGUNTA"));
        GridView questions = (GridView) host.findViewById(R.id.lvPreguntas);
        // Asking the adapter for a row directly, with no recycled view, gives a bound row without
        // waiting for a layout pass.
        View row = questions.getAdapter().getView(0, null, questions);
        assertEquals("¿Están limpias?", ((TextView) row.findViewById(R.id.txtPregunta)).getText().toString());
        assertEquals("Botellas PET", ((TextView) row.findViewById(R.id.txtPublicacionPregunta)).getText().toString());

        row.findViewById(R.id.lyBtnResponderPrimario).performClick();
        // Passing the row back as the recycled view rebinds it, so the answer panel opened by the
        // tap is checked after a rebind.
        row = questions.getAdapter().getView(0, row, questions);
        assertEquals(View.VISIBLE, row.findViewById(R.id.lyRespuesta).getVisibility());
        // The answer typed in a row is not sent for the next question the row is reused for.
        ((EditText) row.findViewById(R.id.etRespuesta)).setText("Sí, lavadas");
        // The same row, rebound to the second question and sent, must give the empty-answer toast,
        // so the text typed for position 0 does not travel with the reused row.
        questions.getAdapter().getView(1, row, questions).findViewById(R.id.btnResponder).performClick();
        // settle waits for the back-end calls the tap started, so the latest toast is the one
        // their answer produced.
        TestBackEnd.settle();
        assertEquals(host.getString(R.string.sin_respuesta), ShadowToast.getTextOfLatestToast());
        row = questions.getAdapter().getView(0, row, questions);
        ((EditText) row.findViewById(R.id.etRespuesta)).setText("Sí, lavadas");
        row.findViewById(R.id.btnResponder).performClick();
        TestBackEnd.settle();
        assertEquals("Respuesta enviada", ShadowToast.getTextOfLatestToast());

        // The owner's product screen lists the question with its answer.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VistaProductoActivity.class)
                .putExtra("SLUG", bottles.getString("slug")).putExtra("ID_PRODUCTO", bottles.getString("id_publishing"));
        // Opened with the publication's slug and id while the seller is logged in, so this is the
        // owner's product screen.
        VistaProductoActivity product = Robolectric.buildActivity(VistaProductoActivity.class, intent).setup().get();
        TestBackEnd.settle();
        assertEquals(View.VISIBLE, product.findViewById(R.id.lyPreguntasHechas).getVisibility());
        ListView asked = (ListView) product.findViewById(R.id.lvPreguntasHechas);
        View answered = asked.getAdapter().getView(0, null, asked);
        assertEquals("Sí, lavadas", ((TextView) answered.findViewById(R.id.tvRespuesta)).getText().toString());
        // Reusing the answered row for the second, unanswered question must give an empty answer
        // text, not the first question's answer.
        View reused = asked.getAdapter().getView(1, answered, asked);
        assertEquals("", ((TextView) reused.findViewById(R.id.tvRespuesta)).getText().toString());
    }
}
