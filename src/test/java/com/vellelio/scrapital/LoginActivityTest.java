/*
 * Robolectric tests of the log-in screen. Before each test, the test back end is started, an
 * account is registered through "registro", and LoginActivity is built with that account's email
 * as the "email" extra. logIn types a password, taps the button and settles the back end, so the
 * reply has been handled before anything is asserted. A good password is checked in two places:
 * the next started activity and the shared AppState. A SplashScreen built afterwards must then go
 * straight to MainActivity from what was saved.
 */
package com.vellelio.scrapital;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.vellelio.scrapital.state.AppState;
import com.vellelio.scrapital.utilidades.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Log in, as the first start opens it, and the start after it. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity screen;

    @Before
    public void setUp() throws Exception {
        // The back end has to be running before the registration post can succeed.
        TestBackEnd.start();
        TestBackEnd.post("registro", "register_username", "ana1", "register_email", "ana@example.org", "register_password", "secreto123");
        screen = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("email", "ana@example.org")).setup().get();
    }

    private void logIn(String password) {
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.btnLogin).performClick();
        // Settling lets the back end's reply to the log-in request be handled before the caller
        // reads the screen or the session.
        TestBackEnd.settle();
    }

    @Test
    public void logInOpensTheMainScreenAndTheNextStartGoesStraightThere() {
        logIn("secreto123");

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Context context = RuntimeEnvironment.getApplication();
        // A successful log-in leaves the same user id in UserPrefs and in the AppState singleton.
        assertEquals(UserPrefs.getUserId(context), AppState.getInstance().getUserId());

        // Email and subject are cleared first, so the asserts that follow show that the splash
        // screen restored them itself.
        AppState.getInstance().setEmail(null);
        AppState.getInstance().setSubject(null);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ana@example.org", AppState.getInstance().getEmail());
        assertEquals("true", AppState.getInstance().getFreeTrial());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        logIn("otraclave1");

        assertEquals("Contraseña incorrecta", ((EditText) screen.findViewById(R.id.password)).getError().toString());
        // A refused password starts no other screen.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void theLinksOpenRegistrationTheNoticeAndTheTerms() {
        screen.findViewById(R.id.txtRegistro).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.txtAviso).performClick();
        // The notice and terms links start screens that differ only in the PAGINA extra.
        assertEquals("aviso", shadowOf(screen).getNextStartedActivity().getStringExtra("PAGINA"));
        screen.findViewById(R.id.txtTerminos).performClick();
        assertEquals("terminos", shadowOf(screen).getNextStartedActivity().getStringExtra("PAGINA"));
    }
}
