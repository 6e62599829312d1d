/*
 * Drives the registration form: fill types an email, a username and a password, taps register and
 * waits for the back end. The tests cover the success dialog and the login screen it leads to, and
 * an institution account that can then log in. They also cover field validation that stops a bad
 * form before any request, and a reply that arrives after the screen is destroyed and shows no
 * dialog.
 */
package com.vellelio.scrapital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Registration, as log in's link opens it. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    private RegisterActivity screen;

    @Before
    public void setUp() {
        TestBackEnd.start();
        // A new screen is built for each test after the back end starts, so the form posts to a
        // running server.
        screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    private void fill(String email, String username, String password) {
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.username)).setText(username);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.bntRegistro).performClick();
        TestBackEnd.settle();
    }

    @Test
    public void aNewAccountIsRegisteredAndLogInOpensWithItsEmail() {
        fill("ana@example.org", "ana1", "secreto123");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.registro_ok), shadowOf(dialog).getMessage().toString());
        // Confirming the success dialog starts LoginActivity with the registered email as its
        // "email" extra.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackEnd.settle();

        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("ana@example.org", login.getStringExtra("email"));
    }

    @Test
    public void anInstitutionIsRegisteredWithoutTheFoundationFieldsAndLogsIn() throws Exception {
        // The institution box is ticked before filling, and registration still succeeds with only
        // the three common fields set.
        screen.findViewById(R.id.chkInstitucion).performClick();
        fill("compras@recicladoranorte.mx", "recnorte", "secreto123");

        assertEquals(screen.getString(R.string.registro_ok), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Logging in with the username in the email field and getting success shows that the
        // account exists on the server.
        assertEquals(true, TestBackEnd.post("login", "email", "recnorte", "password", "secreto123").getBoolean("success"));
    }

    @Test
    public void aBadEmailAndAShortPasswordAreRefusedBeforeAnythingIsSent() {
        // Both the email and the five-letter password are refused. The errors are set on their
        // fields and no alert dialog appears, so nothing came back from the server.
        fill("ana.example.org", "ana1", "corta");

        assertEquals(screen.getString(R.string.error_invalid_email), ((EditText) screen.findViewById(R.id.email)).getError().toString());
        assertEquals(screen.getString(R.string.error_invalid_password), ((EditText) screen.findViewById(R.id.password)).getError().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aRegistrationAnsweredAfterTheScreenIsGoneShowsNoDialog() {
        // Kept as a controller so the screen can be torn down between the tap and settle.
        ActivityController<RegisterActivity> gone = Robolectric.buildActivity(RegisterActivity.class).setup();
        screen = gone.get();
        ((EditText) screen.findViewById(R.id.email)).setText("ana@example.org");
        ((EditText) screen.findViewById(R.id.username)).setText("ana1");
        ((EditText) screen.findViewById(R.id.password)).setText("secreto123");
        screen.findViewById(R.id.bntRegistro).performClick();
        // Destroying the screen before settle makes the registration's answer arrive with no live
        // screen, and no dialog may appear then.
        gone.pause().stop().destroy();
        TestBackEnd.settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
