/*
 * Opens the fixed-price product screen for one simple industrial publication seeded on the in-JVM
 * back end. It exercises buying and the question dialog, checking toasts, view visibility and what
 * the server holds afterwards. Before each test the back end is started and emptied, and a seller
 * with that publication is seeded. Each test logs in the user whose view it checks before opening
 * the screen.
 */
package com.vellelio.scrapital;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The fixed-price product screen as the favourites and the map open it (SLUG, ID_PRODUCTO, STATUS):
 * buying and asking the seller.
 */
@RunWith(RobolectricTestRunner.class)
public class VistaProductoActivityTest {
    private String seller;
    private JSONObject bottles;
    private VistaProductoActivity activity;

    @Before
    public void seed() throws Exception {
        // Starts and empties the back end before seeding, so each test sees only this seller and
        // publication.
        TestBackEnd.start();
        seller = Seed.user("vende1", true);
        bottles = Seed.industrial(seller, "Botellas PET", "simple");
    }

    private View open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VistaProductoActivity.class)
                .putExtra("SLUG", bottles.getString("slug")).putExtra("ID_PRODUCTO", bottles.getString("id_publishing"))
                .putExtra("STATUS", "1");
        // Each call builds a new activity and stores it in the field, so ask and string act on the
        // latest screen.
        activity = Robolectric.buildActivity(VistaProductoActivity.class, intent).setup().get();
        TestBackEnd.settle();
        return activity.findViewById(android.R.id.content);
    }

    private void buy(View screen) {
        screen.findViewById(R.id.rlComprar).performClick();
        // The buy tap asks for confirmation in an alert; its positive button confirms the
        // purchase.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackEnd.settle();
    }

    /** Taps the ask icon and answers the question dialog's view. */
    private View ask(View screen) {
        screen.findViewById(R.id.imgPreguntar).performClick();
        TestBackEnd.settle();
        // The question dialog is found by its tag, dialogo, in the activity's manager.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogo")).getView();
    }

    private String string(int id) {
        return activity.getString(id);
    }

    @Test
    public void buysAtThePrice() throws Exception {
        Seed.login(Seed.user("compra1", true));
        View screen = open();
        buy(screen);
        assertEquals("Compra realizada", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.rlComprar).getVisibility());
        // The whole lot was bought: the publication shows as finished.
        assertEquals(View.VISIBLE, open().findViewById(R.id.lyFinalizado).getVisibility());
    }

    @Test
    public void buyingNeedsCompleteAccountData() throws Exception {
        Seed.login(Seed.user("compra1", false));
        // The user is created with false as the second argument, and that account cannot buy. The
        // toast refuses, and the seller's recent sales stay empty.
        buy(open());
        assertEquals(string(R.string.llena_datos_compra), ShadowToast.getTextOfLatestToast());
        assertEquals(0, TestBackEnd.post("compras_ventas_recientes", "id_user", seller).getJSONArray("sales").length());
    }

    @Test
    public void asksTheSeller() throws Exception {
        Seed.login(Seed.user("compra1", true));
        View screen = open();
        View dialog = ask(screen);
        ((EditText) dialog.findViewById(R.id.etPregunta)).setText("¿Están limpias?");
        dialog.findViewById(R.id.btnEnviarPregunta).performClick();
        TestBackEnd.settle();
        assertEquals("Pregunta enviada", ShadowToast.getTextOfLatestToast());
        // A second send from the same dialog is refused on the spot, with no server round trip
        // needed before the toast.
        dialog.findViewById(R.id.btnEnviarPregunta).performClick();
        assertEquals(string(R.string.ya_preguntado), ShadowToast.getTextOfLatestToast());

        // Reopening the screen loads the questions from the server, with the new one at row 0.
        ListView asked = (ListView) ask(open()).findViewById(R.id.lvPreguntas);
        TextView question = (TextView) asked.getAdapter().getView(0, null, asked).findViewById(R.id.txtPregunta);
        assertEquals("¿Están limpias?", question.getText().toString());
    }

    @Test
    public void questionsAreRefusedOnOnesOwnPublicationAndWithAnEmail() throws Exception {
        Seed.login(seller);
        // The owner is refused before any dialog opens.
        open().findViewById(R.id.imgPreguntar).performClick();
        assertEquals(string(R.string.no_preguntar_misma_publicacion), ShadowToast.getTextOfLatestToast());

        Seed.login(Seed.user("compra1", true));
        View dialog = ask(open());
        ((EditText) dialog.findViewById(R.id.etPregunta)).setText("escribeme a ana arroba correo.mx");
        dialog.findViewById(R.id.btnEnviarPregunta).performClick();
        // A question that gives an email is refused, and the server keeps no question for the
        // slug.
        assertEquals(string(R.string.txt_pregunta_invalida), ShadowToast.getTextOfLatestToast());
        TestBackEnd.settle();
        assertEquals(0, TestBackEnd.post("obten_preguntas_publicacion", "slug", bottles.getString("slug"))
                .getJSONArray("questions").length());
    }
}
