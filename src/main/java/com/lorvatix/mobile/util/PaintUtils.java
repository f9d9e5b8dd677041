/*
 * Measures text with whatever size and typeface the paint holds at the time; getTextHeight takes
 * the tight bounds of the glyph '8', so the result is less than a full line height.
 */
package com.lorvatix.mobile.util;

import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Text measurements with a paint's current settings.
 */
public final class PaintUtils {

    private PaintUtils() {
    }

    /**
     * Height of a digit glyph above the baseline, so centring a label needs the baseline half of
     * it below the centre.
     */
    public static float getTextHeight(Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds("8", 0, 1, bounds);
        return bounds.height();
    }

    public static float getTextWidth(String text, Paint paint) {
        return paint.measureText(text);
    }
}
