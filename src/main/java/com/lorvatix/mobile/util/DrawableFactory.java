/*
 * Builds a fresh GradientDrawable on every call, so no two keys share bounds, alpha or state
 * through one drawable; createFramed is createFramedWithCorner with radius 0.
 */
package com.lorvatix.mobile.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Key backgrounds: filled shapes with a border, drawn in code.
 */
public final class DrawableFactory {

    private DrawableFactory() {
    }

    /**
     * A rounded rectangle filled from topColor to bottomColor, with a border.
     */
    public static Drawable createRoundRect(int topColor, int bottomColor, int radius, int borderWidth,
                                           int borderColor) {
        // A two-colour linear gradient from the top edge to the bottom edge; passing the same
        // colour twice gives a flat fill.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{topColor, bottomColor});
        drawable.setCornerRadius(radius);
        drawable.setStroke(borderWidth, borderColor);
        return drawable;
    }

    /**
     * A square-cornered rectangle filled with fillColor inside a border.
     */
    public static Drawable createFramed(int borderColor, int borderWidth, int fillColor) {
        return createFramedWithCorner(borderColor, borderWidth, fillColor, 0);
    }

    /**
     * Sets the fill, border and radius on one rectangle shape; a radius of 0 keeps the corners
     * square.
     */
    public static Drawable createFramedWithCorner(int borderColor, int borderWidth, int fillColor,
                                                  int cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fillColor);
        drawable.setStroke(borderWidth, borderColor);
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }
}
