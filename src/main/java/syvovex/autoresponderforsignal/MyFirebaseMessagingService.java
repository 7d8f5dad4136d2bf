/*
 * Turns incoming push messages that carry a notification part into system notifications on the
 * "push_messages" channel. The body is shown as expanded text, and the title comes from the
 * message or falls back to the app name. The notification is dismissed when tapped. Optional data
 * keys decide what a tap opens: "play" opens a store page for the given package id, and "www"
 * opens a web address. When both keys are set, the web address wins because it is applied last.
 * New registration tokens are only logged.
 */
package syvovex.autoresponderforsignal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Data-only messages, with no notification part, produce nothing here.
        if (remoteMessage.getNotification() != null) {

            // Channels exist only from Android O on; creating a channel with an id that already
            // exists does not make a second one, so doing it for every message is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel("push_messages", getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, "push_messages")
            .setSmallIcon(R.drawable.autoresponderai_white)
                    .setContentText(remoteMessage.getNotification().getBody())
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(remoteMessage.getNotification().getBody()))
                            .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));

            if(remoteMessage.getNotification().getTitle() != null) {
                builder.setContentTitle(remoteMessage.getNotification().getTitle());
            } else {
                builder.setContentTitle(getString(R.string.app_name));
            }
            builder.setAutoCancel(true);

            String playUrlFromMessage = remoteMessage.getData().get("play");
            // A missing key and the literal text "null" are both treated as no store link.
            if(playUrlFromMessage != null && !playUrlFromMessage.equals("null")) {
                Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + playUrlFromMessage));
                // Without a store app to open market:// links, the store's web page is opened.
                if (appIntent.resolveActivity(getPackageManager()) == null) {
                    appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + playUrlFromMessage));
                }
                // FLAG_CANCEL_CURRENT replaces an existing matching pending intent with a fresh
                // one; FLAG_IMMUTABLE keeps the wrapped intent from being altered by whoever fires
                // it.
                PendingIntent appPendingIntent =
                        PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(appPendingIntent);
            }

            String webUrlFromMessage = remoteMessage.getData().get("www");
            if(webUrlFromMessage != null && !webUrlFromMessage.equals("null")) {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrlFromMessage));
                PendingIntent webPendingIntent =
                        PendingIntent.getActivity(this, 0, webIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Replaces the store intent set above when both keys are present.
                builder.setContentIntent(webPendingIntent);
            }


            try {
                Notification notification = builder.build();
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Current time in whole seconds, reduced modulo Integer.MAX_VALUE so it fits an
                // int; e.g. 3,000,000,000,500 ms gives 3,000,000,000 s, which becomes 852,516,353.
                // Two messages in the same second share an id, so the later one replaces the
                // earlier notification.
                int notificationId = (int) (new Date().getTime() / 1000L % Integer.MAX_VALUE);
                notificationManager.notify(notificationId, notification);
            } catch (NullPointerException ignored) {
            }
        }
    }


    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // The token is only written to the log; nothing here sends it anywhere.
        Log.d("FirebaseMessaging", "Notification token: " + token);
    }
}
