/*
 * Holds the display density, set by init, and a status bar height set from outside; dpToPx scales
 * by whatever density is held, which is 1.0 before init.
 */
package com.zalvilor.notifybox.common.utils;

import android.content.Context;

/**
 * Screen measures that the app needs outside a view: dp to pixels with the display's density, and
 * the status bar height that PermitWindowManager reads.
 */
public class StatusBarUtils {
    private static float density = 1.0F;
    private static int statusBarHeight;

    public static void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds half up for non-negative values: density 2.75 and 10
        // dp give 27.5 + 0.5, which becomes 28.
        return (int) (dp * density + 0.5F);
    }

    public static void setStatusBarHeight(int height) {
        statusBarHeight = height;
    }
}
