package com.telnevio.suaragereja;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen orientation and size.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    static boolean isLandscape(Context context) {
        // Portrait and undefined orientations both return false.
        return context.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE;
    }

    // The screen's width in portrait: the smaller side of the display, in pixels.
    static int getPortraitScreenWidth(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Gives the same value in either orientation, for example 1080 for a display of 1080x1920
        // or 1920x1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
