package standin;

import android.app.Activity;

/**
 * Stand-in for the store's billing service (the purchase of a subscription): no store is reached
 * here, so it answers unpaid and no purchase completes. Only a test's own call, setPaid, changes
 * that answer.
 */
public class Billing {

    private static boolean paid;

    /** Whether the purchase completed: false unless a test said otherwise. */
    public static boolean buySubscription(Activity activity) {
        return paid;
    }

    public static void setPaid(boolean value) {
        paid = value;
    }
}
