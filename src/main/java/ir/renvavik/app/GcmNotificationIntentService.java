package ir.renvavik.app;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.b.aj;

public class GcmNotificationIntentService extends IntentService {

    private NotificationManager notificationManager;


    public GcmNotificationIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        com.google.android.gms.c.a_2 gcm = com.google.android.gms.c.a_2.a(this);
        String messageType = gcm.a(intent);

        // Empty extras post nothing. Message types other than these three are ignored.
        if (!extras.isEmpty()) {
            if ("send_error".equals(messageType)) {
                showNotification("Send error: " + extras.toString());
            } else if ("deleted_messages".equals(messageType)) {
                showNotification("Deleted messages on server: " + extras.toString());
            } else if ("gcm".equals(messageType)) {
                // The "broadcast" extra must be a String or absent. Any other type throws
                // ClassCastException here.
                showNotification((String) extras.get("broadcast"));
            }
        }
        // This is called on every path, including ignored messages.
        GcmBroadcastReceiver.a(intent);
    }

    private void showNotification(String message) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent that opens Main for
        // every notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, Main.class), PendingIntent.FLAG_UPDATE_CURRENT);

        aj.d_2 notificationBuilder = new aj.d_2(this)
                .a(R.mipmap.ic_launcher)
                .a(getString(R.string.app_name))
                .a(new aj.c_2().a(message))
                .b(message)
                .c(message)
                .c(true)
                .c(-1);
        notificationBuilder.a(pendingIntent);

        // The fixed id 2 makes each new message replace the previous notification instead of
        // stacking.
        notificationManager.notify(2, notificationBuilder.a());

    }
}
