package standin;

import android.app.Activity;

/**
 * Stand-in for Google sign-in: no Google account service is reached here, so it signs nobody in.
 */
public class GoogleSignIn {

    /** The signed-in account's email, or null when nobody was signed in (always, here). */
    public static String signIn(Activity activity) {
        return null;
    }
}
