/*
 * Forwards each event to a callback it holds only weakly, so it never keeps the callback alive;
 * once the callback is collected, events are dropped.
 */
package com.google.android.gms.d;

import java.lang.ref.WeakReference;

@afy
public final class agg extends ago.a_2 {
    private final WeakReference<agb.a_2> weakCallback;

    public agg(agb.a_2 callback) {
        this.weakCallback = new WeakReference<agb.a_2>(callback);
    }

    @Override
    public void a(agh event) {
        agb.a_2 callback = this.weakCallback.get();
        if (callback != null) {
            callback.a(event);
        }
    }
}
