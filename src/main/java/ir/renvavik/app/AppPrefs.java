/*
 * Keeps process-wide settings and login state in static fields backed by the default shared
 * preferences. init must run first: it stores the application context and the preferences object
 * that attachAuthHeaders and the GCM version methods read. It also marks the user logged in and
 * attaches auth headers to RequestManager when a login token is saved. A default cover bitmap is
 * decoded lazily and cached until recycleDefaultCover clears it.
 */
package ir.renvavik.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import ir.ixtero.RequestManager;

/**
 * A central location for application wide flags and settings
 */
public class AppPrefs {

    /**
     * Stays null until init runs, so every method that reads it depends on that call having
     * happened.
     */
    public static SharedPreferences prefs;
    private static Context appContext;
    /**
     * One decoded bitmap is shared by all callers of getDefaultCover.
     */
    private static Bitmap defaultCover;

    // Feature toggles
    public static boolean cacheEnabled = true;
    public static boolean offlineEnabled = true;
    public static boolean autoplayEnabled = true;
    public static boolean notificationsEnabled = true;
    public static boolean lyricsEnabled = true;
    public static boolean equalizerEnabled = true;

    public static boolean loggedIn = false;
    public static boolean syncPending = false;
    public static boolean premiumActive = false;
    public static String streamBitrate = "128";
    public static String downloadBitrate = "128";
    public static boolean updateChecked = false;

    /**
     * Decodes the high-resolution cover on first use, falling back to the smaller drawable if that
     * runs out of memory; the result is reused until recycled.
     */
    public static Bitmap getDefaultCover(Resources res) {
        if(defaultCover == null) {
            try {
                defaultCover = BitmapFactory.decodeResource(res, R.drawable.default_cover_high);
            }catch(OutOfMemoryError e) {
                defaultCover = BitmapFactory.decodeResource(res, R.drawable.default_cover);
            }
        }

        return defaultCover;
    }

    /**
     * Clearing the field after recycling makes the next getDefaultCover decode a fresh bitmap
     * rather than return a recycled one.
     */
    public static void recycleDefaultCover() {
        if(defaultCover != null && !defaultCover.isRecycled()) {
            defaultCover.recycle();
        }
        defaultCover = null;
    }

    public static void init(Context ctx) {
        // The application context outlives any activity passed in, so holding it statically does
        // not keep an activity alive.
        appContext = ctx.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        String token = prefs.getString("loginToken", null);
        if(token != null) {
            attachAuthHeaders(appContext);
            loggedIn = true;
        }
    }

    public static void attachAuthHeaders(Context ctx) {
        RequestManager.getInstance(ctx).putDefaultHeader("X-BT-EMAIL", prefs.getString("loginEmail", null));
        RequestManager.getInstance(ctx).putDefaultHeader("X-BT-TOKEN", prefs.getString("loginToken", null));
    }

    public static void saveGcmRegVersion() {
        try {
            PackageInfo pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            prefs.edit().putInt("gcmRegVersion", pi.versionCode).apply();
        }catch(Exception e){}
    }

    /**
     * A missing stored version reads as 0, so before any save this returns true unless the
     * installed version code is itself 0; a failed package lookup also counts as stale.
     */
    public static boolean isGcmRegistrationStale() {
        try {
            int versionCode = prefs.getInt("gcmRegVersion", 0);
            PackageInfo pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            return versionCode != pi.versionCode;
        }catch(Exception e){}
        return true;
    }
}
