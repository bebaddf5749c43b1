/*
 * Collects stateless helpers: formatting and scaling playback times, picking a text style by API
 * level, reading the package version code, and converting dp and system bar sizes to pixels.
 * applyStatusBarPadding combines the status bar and action bar heights to resize a view so its
 * content sits below the status bar on Lollipop and later.
 */
package ir.renvavik.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class AppUtils {

    /**
     * One builder is shared by every formatDuration call and cleared at the start of each, so only
     * the returned string should be kept.
     */
    static StringBuilder timeBuilder = new StringBuilder();

    /**
     * Splits milliseconds into hours, minutes and seconds, zero-padding minutes only when an hour
     * part is shown. For 3,725,000 ms this gives "1:02:05", and for 65,000 ms "1:05".
     */
    public static String formatDuration(long duration) {
        timeBuilder.setLength(0);

        int hours = (int) (duration / DateUtils.HOUR_IN_MILLIS);
        int minutes = (int) ((duration % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS);
        int seconds = (int) ((duration % DateUtils.HOUR_IN_MILLIS % DateUtils.MINUTE_IN_MILLIS) / DateUtils.SECOND_IN_MILLIS);
        if (hours > 0) {
            timeBuilder.append(hours);
            if (minutes < 10)
                timeBuilder.append(":0");
            else
                timeBuilder.append(":");

        }
        timeBuilder.append(minutes).append(":");
        if (seconds < 10) {
            timeBuilder.append("0");
        }
        timeBuilder.append(seconds);
        return timeBuilder.toString();
    }

    /**
     * Truncates the total to whole seconds before applying the percentage, so the result is always
     * a multiple of 1000. With 50 and 125,500 ms: 125 s times 0.5 gives 62, returned as 62,000 ms.
     */
    public static int scaledDuration(int ratioprogress, int totalDuration) {
        int time = (totalDuration / 1000);
        double progress = (ratioprogress / 100.0);
        int currtime = (int) (time * progress);
        return currtime * 1000;
    }

    /**
     * API 17 and above get one style, API 16 another, and older versions leave the view unchanged.
     */
    public static void applyTextAppearance(Context context, TextView tv) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            tv.setTextAppearance(context, R.style.englishText17);
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tv.setTextAppearance(context, R.style.englishText16);
        }
    }

    public static int getVersionCode(FragmentActivity context) {
        // Integer.MAX_VALUE is returned when the lookup fails, so the result then compares as
        // higher than any real version code.
        int versionCode = Integer.MAX_VALUE;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        }catch(PackageManager.NameNotFoundException|NullPointerException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    public static float dpToPx(Context ctx, float dip) {
        Resources r = ctx.getResources();
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dip,
                r.getDisplayMetrics()
        );
    }

    public static int getStatusBarHeight(Context ctx) {
        int result = 0;
        // The identifier lookup returns 0 when the platform has no such dimension, leaving the
        // height at 0.
        int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = ctx.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int getActionBarHeight(Context ctx) {
        int actionBarHeight = 0;
        // The styled attribute array is recycled right after the dimension is read; a missing
        // attribute yields 0.
        TypedArray actionbarSizeTypedArray = ctx.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        actionBarHeight = (int) actionbarSizeTypedArray.getDimension(0, 0);
        actionbarSizeTypedArray.recycle();

        return actionBarHeight;
    }

    public static void applyStatusBarPadding(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusBarHeight = getStatusBarHeight(v.getContext());
            int actionBarHeight = getActionBarHeight(v.getContext());
            // Requires the view to already have layout params. The height becomes the sum of both
            // bars, the top padding pushes content below the status bar, and reassigning the
            // params makes the view request a new layout.
            v.getLayoutParams().height = actionBarHeight + statusBarHeight;
            v.setLayoutParams(v.getLayoutParams());
            v.setPadding(0, statusBarHeight, 0, 0);
        }
    }
}
