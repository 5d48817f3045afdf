/*
 * Reads orientation and pixel width from the context's resources on every call and keeps no copy.
 */
package com.velvino.mskdjoffln;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Orientation and size of the screen.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    static int getScreenWidth(Context context) {
        // Width in raw pixels, not density-independent units.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
