package com.quatelor;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size helpers.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** True for screens of layout size LARGE or XLARGE. */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Width of the display in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
