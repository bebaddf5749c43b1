package com.google.android.gms.d;

/**
 * Stand-in for the event agg hands on, from Google Play services' ads library, a library not
 * served here. agg only passes it through.
 */
public class agh {
}
