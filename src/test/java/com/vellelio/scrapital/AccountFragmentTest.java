/*
 * Drives the account screen in a signed-in main screen against the test back end: each test opens
 * it from the drawer, fills the form, taps save, and checks the toast, the field errors or what
 * the back end holds for the user. Helpers type into fields and pick spinner items by their text.
 * TestBackEnd.settle is called after each step that starts back-end work, so the assertions see
 * finished results.
 */
package com.vellelio.scrapital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 43: my account data, filled, saved and loaded again, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {
    private MainActivity host;
    /**
     * The id that Seed.signIn answers, used to ask the back end directly what was stored for this
     * user.
     */
    private String userId;

    @Before
    public void signedIn() throws Exception {
        userId = Seed.signIn();
        host = Seed.mainScreen(null);
    }

    private View open() {
        // Each call goes through the drawer again, so the second call in a test gets a freshly
        // loaded form rather than the one already filled.
        return Seed.choose(host, R.id.nav_micuenta).getView();
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Selects the item whose text equals the given one; if no item matches, the selection is left
     * as it was.
     */
    private static void pick(View form, int id, String item) {
        Spinner spinner = (Spinner) form.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        // Settled after selecting, so the next step sees whatever back-end work the selection
        // started.
        TestBackEnd.settle();
    }

    private static void fill(View form, String name, String zip) {
        type(form, R.id.txtNombre, name);
        type(form, R.id.txtApellidos, "López");
        type(form, R.id.txtCiudad, "Guadalajara");
        type(form, R.id.txtDir1, "Av. Juárez 10");
        type(form, R.id.txtCP, zip);
        type(form, R.id.txtTelefono, "3312345678");
        pick(form, R.id.spPais, "Mexico");
        pick(form, R.id.spEstado, "Jalisco");
    }

    @Test
    public void savedDataIsLoadedAgain() {
        View form = open();
        fill(form, "Ana", "44100");
        form.findViewById(R.id.btnEnviarDatosCuenta).performClick();
        TestBackEnd.settle();
        assertEquals(host.getString(R.string.guarda_OK), ShadowToast.getTextOfLatestToast());

        View again = open();
        assertEquals("Ana", ((EditText) again.findViewById(R.id.txtNombre)).getText().toString());
        assertEquals("44100", ((EditText) again.findViewById(R.id.txtCP)).getText().toString());
        assertEquals("Mexico", ((Spinner) again.findViewById(R.id.spPais)).getSelectedItem());
        assertEquals("Jalisco", ((Spinner) again.findViewById(R.id.spEstado)).getSelectedItem());
    }

    @Test
    public void anEmptyRequiredFieldOrAPostCodeOfOtherThanFiveDigitsIsRefused() throws Exception {
        View form = open();
        fill(form, "", "44100");
        form.findViewById(R.id.btnEnviarDatosCuenta).performClick();
        assertEquals(host.getString(R.string.error_field_required), ((EditText) form.findViewById(R.id.txtNombre)).getError());

        fill(form, "Ana", "4410");
        form.findViewById(R.id.btnEnviarDatosCuenta).performClick();
        assertEquals(host.getString(R.string.error_5_caracteres), ((EditText) form.findViewById(R.id.txtCP)).getError());
        TestBackEnd.settle();
        assertFalse(TestBackEnd.post("mi_cuenta_obten_datos", "id_user", userId).getBoolean("success"));
    }

    @Test
    public void aSaveStillRunningWhenTheScreenIsLeftIsReported() {
        View form = open();
        fill(form, "Ana", "44100");
        form.findViewById(R.id.btnEnviarDatosCuenta).performClick();
        ((NavigationView) host.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_comprar, 0);
        host.getSupportFragmentManager().executePendingTransactions();
        TestBackEnd.settle();
        assertTrue(ShadowToast.showedToast(host.getString(R.string.guarda_OK)));
    }

    @Test
    public void aStateTypedForAnotherCountryIsNotSentAsMexicos() throws Exception {
        View form = open();
        fill(form, "Ana", "44100");
        pick(form, R.id.spPais, "Estados Unidos");
        type(form, R.id.etEstadosOtro, "Texas");
        form.findViewById(R.id.btnEnviarDatosCuenta).performClick();
        TestBackEnd.settle();

        pick(form, R.id.spPais, "Mexico");
        form.findViewById(R.id.btnEnviarDatosCuenta).performClick();
        TestBackEnd.settle();
        assertEquals("14", TestBackEnd.post("mi_cuenta_obten_datos", "id_user", userId).getString("user_state"));
    }
}
