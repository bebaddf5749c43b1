/*
 * Reads the remaining-days value from the default shared preferences as a string, returning "0"
 * when nothing has been stored yet.
 */
package ir.renvavik.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AccountPrefs {
    public static String getRemainingDays(Context ctx) {
        return getPrefs(ctx).getString("remaining_days", "0");
    }

    private static SharedPreferences getPrefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }
}
