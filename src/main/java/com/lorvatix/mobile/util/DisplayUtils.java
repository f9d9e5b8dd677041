/*
 * Unlike DisplayUtil, these methods return floats without rounding.
 */
package com.lorvatix.mobile.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Fractional pixel sizes for drawing: dp converted for the density, and sizes scaled to the
 * screen's width.
 */
public final class DisplayUtils {

    /** Screen width (dp) the keyboard's drawing sizes were chosen for. */
    private static final float DESIGN_WIDTH_DP = 360f;

    private DisplayUtils() {
    }

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * A size given in dp for a 360dp wide screen, in pixels for this screen: narrower screens
     * get proportionally smaller sizes, wider ones larger.
     */
    public static float scaledSize(Context context, int size) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // size * widthPixels is an int product divided as a float: 16 on a screen 1080 pixels wide
        // gives 17280 / 360 = 48.0, and density plays no part.
        return size * metrics.widthPixels / DESIGN_WIDTH_DP;
    }
}
