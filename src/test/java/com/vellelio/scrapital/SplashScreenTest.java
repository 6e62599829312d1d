/*
 * Starts the launcher screen once under Robolectric. It checks that the first start creates the
 * app's SQLite database file, then opens the log-in screen and finishes itself.
 */
package com.vellelio.scrapital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The launcher's first start; LoginActivityTest starts it again after logging in. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void theFirstStartPreparesTheDatabaseAndOpensLogIn() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertTrue(splash.getDatabasePath("scrapital.sqlite").exists());

        // Advances the main looper's clock by one second, so the splash's posted work due in that
        // second runs before the started activity is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
