/*
 * Reads screen facts from the context's resources at call time, so the results follow the
 * configuration then in force.
 */
package com.obsalia.jordandev;

import android.content.Context;

/**
 * <p>
 * Facts about the screen.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * True when the screen is at least 600 dp wide.
     */
    public static boolean isWideScreen(Context context) {
        // Example: 411 dp is not wide; 600 dp or more is.
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    /**
     * The screen's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
