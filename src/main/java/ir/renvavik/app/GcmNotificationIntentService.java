/*
 * Handles each push intent forwarded by GcmBroadcastReceiver on the IntentService worker thread,
 * turning send errors, server-side deletions and ordinary messages into one notification that
 * opens Main. The wake lock taken by the receiver is released at the end of onHandleIntent
 * whichever branch ran.
 */
package ir.renvavik.app;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmNotificationIntentService extends IntentService {

    private static final String CHANNEL_ID = "messages";
    private NotificationManager notificationManager;


    public GcmNotificationIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Intents with empty extras or another message type post nothing but still release the
        // wake lock below.
        if (!extras.isEmpty()) {
            if ("send_error".equals(messageType)) {
                showNotification("Send error: " + extras.toString());
            } else if ("deleted_messages".equals(messageType)) {
                showNotification("Deleted messages on server: " + extras.toString());
            } else if ("gcm".equals(messageType)) {
                // For ordinary messages only the broadcast extra becomes the notification text.
                showNotification((String) extras.get("broadcast"));
            }
        }
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void showNotification(String message) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Since Android 8.0 a notification shows only on a channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does nothing, so this can run on every
            // notification.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // FLAG_IMMUTABLE is required for pending intents on Android 12 and later;
        // FLAG_UPDATE_CURRENT reuses the one pending intent for request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, Main.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setTicker(message)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL);
        notificationBuilder.setContentIntent(pendingIntent);

        // The fixed id 2 makes each new message replace the one still shown instead of stacking.
        notificationManager.notify(2, notificationBuilder.build());

    }
}
