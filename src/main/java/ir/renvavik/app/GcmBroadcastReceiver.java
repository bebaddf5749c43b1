package ir.renvavik.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.c.q;

public class GcmBroadcastReceiver extends q {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Points the incoming intent at GcmNotificationIntentService in this package before
        // passing it on.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmNotificationIntentService.class.getName());
        a_(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
