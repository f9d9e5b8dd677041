/*
 * Multiplies by density or scaledDensity and adds 0.5 before the int cast, rounding half up: 10dp
 * at density 2.75 is 27.5, which gives 28.
 */
package com.lorvatix.mobile.util;

import android.content.Context;

/**
 * Whole-pixel sizes from dp and sp, for the device's density.
 */
public final class DisplayUtil {

    private DisplayUtil() {
    }

    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int spToPx(Context context, int sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }
}
