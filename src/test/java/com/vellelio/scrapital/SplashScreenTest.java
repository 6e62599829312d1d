package com.vellelio.scrapital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

import com.vellelio.scrapital.state.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The launcher: the first start and the next one. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private Context context;

    @Before
    public void setUp() {
        TestBackEnd.start();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void theFirstStartPreparesTheDatabaseAndOpensLogIn() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertTrue(context.getDatabasePath("scrapital.sqlite").exists());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void afterLoggingInTheNextStartGoesStraightToTheMainScreen() throws Exception {
        TestBackEnd.post("registro", "register_username", "ana1", "register_email", "ana@example.org", "register_password", "secreto123");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("ana1");
        ((EditText) login.findViewById(R.id.password)).setText("secreto123");
        login.findViewById(R.id.btnLogin).performClick();
        TestBackEnd.settle();
        AppState.getInstance().setAddress(null);
        AppState.getInstance().setSubject(null);

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ana@example.org", AppState.getInstance().getAddress());
        assertEquals("true", AppState.getInstance().getFreeTrial());
    }
}
