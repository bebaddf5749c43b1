package com.google.android.gms.d;

/**
 * Stand-in for Google Play services' ads library, a library not served here: holds the callback
 * that agg forwards events to.
 */
public interface agb {

    interface a_2 {
        void a(agh event);
    }
}
