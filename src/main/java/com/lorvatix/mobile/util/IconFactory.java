/*
 * Creates a Drawable that paints its label at draw time, so it fits whatever bounds it is given.
 * The width and height passed to create serve only as the intrinsic size, and drawing always uses
 * the bounds. Alpha and colour filter go to the icon's single paint.
 */
package com.lorvatix.mobile.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Key icons drawn from their label: the label's text fitted into the icon's box, or, for an
 * empty label, one solid rounded shape.
 */
public final class IconFactory {

    /** Dark grey, readable on the keyboard's light key backgrounds. */
    public static final int ICON_COLOR = 0xFF333333;

    private IconFactory() {
    }

    public static Drawable create(String text, int width, int height) {
        return new LabelIcon(text, width, height);
    }

    private static final class LabelIcon extends Drawable {
        private final String text;
        private final int width;
        private final int height;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        LabelIcon(String text, int width, int height) {
            this.text = text;
            this.width = width;
            this.height = height;
            paint.setColor(ICON_COLOR);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (text == null || text.isEmpty()) {
                // The radius is a quarter of the shorter side: bounds of 80 by 40 give corners of
                // radius 10.
                float r = Math.min(bounds.width(), bounds.height()) / 4f;
                canvas.drawRoundRect(new RectF(bounds), r, r, paint);
                return;
            }
            // The text fills the box's height, shrunk until it also fits its width.
            paint.setTextSize(bounds.height() * 0.8f);
            float textWidth = paint.measureText(text);
            if (textWidth > bounds.width()) {
                // The size is set again from the height on every draw, so a shrink never carries
                // over to the next draw. A box 100 pixels wide and a text measuring 120 at size 32
                // give 32 * 100 / 120, about 26.7.
                paint.setTextSize(paint.getTextSize() * bounds.width() / textWidth);
            }
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Ascent is negative and descent positive, so their half-sum is the middle of the
            // glyph box measured from the baseline. With ascent -30 and descent 8 that is -11,
            // which puts the baseline 11 pixels below the centre.
            float baseline = bounds.exactCenterY() - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(text, bounds.exactCenterX(), baseline, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
