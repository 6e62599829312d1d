/*
 * Turns one push per notification type into a notification through the app's messaging service,
 * then opens the main screen with the intent saved in that notification's PendingIntent. Three of
 * the types are checked by the fragment in the main frame. The offer type is checked by the
 * activity that the main screen starts.
 */
package com.vellelio.scrapital;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.vellelio.scrapital.services.FirebaseMessagingServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push of each type becomes a notification whose tap opens the main screen on that type's screen. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    /**
     * The application's notification manager, which the service posts to and tap reads back from.
     */
    private final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);

    /** Delivers a push and answers the main screen its notification's tap opens. */
    private MainActivity tap(String type) {
        // Clearing first leaves only the notification about to be posted, so index 0 below is that
        // one.
        manager.cancelAll();
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("tipo", type).putExtra("mensaje", "Tienes novedades");
        // Hands the push intent straight to the service's start command, with a start id of 1.
        Robolectric.buildService(FirebaseMessagingServices.class, push).create().startCommand(0, 1);
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Tienes novedades", shadowOf(n).getContentText().toString());
        // getSavedIntent gives the intent that the notification's tap would send, and
        // Seed.mainScreen starts the main screen with it.
        return Seed.mainScreen(shadowOf(n.contentIntent).getSavedIntent());
    }

    private static Class<?> screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame).getClass();
    }

    @Test
    public void eachTypeOpensItsScreen() throws Exception {
        TestBackEnd.start();
        String userId = Seed.user("ana1", true);
        // A map given to the user and the location permissions below are set up before the
        // map-expiry notification opens the map screen.
        TestBackEnd.post("compra_mapa", "id_mapa", "1", "id_user", userId, "is_regalo", "true");
        Seed.login(userId);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        assertEquals(HistorialFragment.class, screen(tap("NOTIFICACION_VENTA")));
        assertEquals(PreguntasFragment.class, screen(tap("NOTIFICACION_PREGUNTA")));
        assertEquals(MapaFragment.class, screen(tap("NOTIFICACION_MAPA_EXPIRA_PROXIMAMENTE")));
        // The offer type does not change the frame; it starts ProductosActivity on the user's own
        // publications, with an empty SUBCATEGORIA.
        Intent offers = shadowOf(tap("NOTIFICACION_OFERTA")).getNextStartedActivity();
        assertEquals(ProductosActivity.class.getName(), offers.getComponent().getClassName());
        assertEquals("", offers.getStringExtra("SUBCATEGORIA"));
    }
}
