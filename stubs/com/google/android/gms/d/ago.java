package com.google.android.gms.d;

/**
 * Stand-in for a listener of Google Play services' ads library, a library not served here; agg
 * extends its a_2.
 */
public interface ago {

    void a(agh event);

    abstract class a_2 implements ago {
    }
}
