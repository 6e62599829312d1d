package com.vellelio.scrapital.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.vellelio.scrapital.MainActivity;
import com.vellelio.scrapital.R;

/**
 * A push becomes a notification. Its data names the type (NOTIFICACION_VENTA, _PREGUNTA, _OFERTA,
 * _MAPA_EXPIRA_PROXIMAMENTE) under "tipo" and carries the text under "mensaje"; tapping the
 * notification opens MainActivity on the screen of that type (extra TIPO_NOTIFICACION).
 */
public class FirebaseMessagingServices extends FirebaseMessagingService {

    private static final String CHANNEL = "scrapital";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String tipo = message.getData().get("tipo");

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TIPO_NOTIFICACION", tipo);
        // One notification per type, each with its own intent.
        int id = String.valueOf(tipo).hashCode();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notificacion)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message.getData().get("mensaje"))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(id, builder.build());
    }
}
