package com.google.android.gms.d;

/**
 * Stand-in for a marker annotation of Google Play services' ads library, a library not served here.
 */
public @interface afy {
}
