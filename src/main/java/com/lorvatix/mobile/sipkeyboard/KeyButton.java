package com.lorvatix.mobile.sipkeyboard;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.lorvatix.mobile.util.DisplayUtil;
import com.lorvatix.mobile.util.Swappable;

import java.util.Locale;

/**
 * One key: its geometry, output text, display labels, colours, and the backgrounds for its normal
 * state (index 0) and pressed state (index 1).
 */
public class KeyButton implements Swappable<KeyButton> {
    //Top-left point X,Y during drawing
    public final float innerLeft;
    public final float innerTop;
    //Drawing width height
    public final float innerWidth;
    public final float innerHeight;
    //The horizontal margin of the drawing
    public final int hInset;
    //The top and bottom margins of the drawing
    public final int vInset;
    //Key text
    public String text;
    //Alt string
    public String shiftedText;
    //Default label display text
    public final String label;
    // Font size
    public final int textSize;
    //Text color when not in press state
    public final int normalTextColor;
    //Text color in press state
    public final int pressedTextColor;
    //Button drawing border position
    public final Rect bounds;
    //Key code
    public int code;
    //Press state
    public boolean pressed = false;
    //Background image collection
    public final Drawable[] drawables;

    public KeyButton(float x, float y, float width, float height, int hInset, int vInset, String text, String shiftedText,
              String label, int textSize, int textColor, int pressTextColor, int code, Drawable[] drawables) {
        // hInset / 2 uses integer division, so an odd inset of 5 shifts the drawing by 2.
        this.innerLeft = x + hInset / 2;
        this.innerTop = y + vInset / 2;
        // A width of 100 with hInset 10 gives an inner width of 90.
        this.innerWidth = width - hInset;
        this.innerHeight = height - vInset;
        this.hInset = hInset;
        this.vInset = vInset;
        this.text = text;
        this.shiftedText = shiftedText;
        this.label = label;
        this.textSize = textSize;
        this.normalTextColor = textColor;
        this.pressedTextColor = pressTextColor;
        this.code = code;
        this.drawables = drawables;
        // The right edge reaches one pixel past x + width, so neighbouring keys overlap by a
        // pixel. KeyboardLayout.findKeyAt resolves that pixel to the first key in list order.
        bounds = new Rect((int) x, (int) y, (int) (x + width + 1), (int) (y + height));
    }

    public float getInnerLeft() {
        return innerLeft;
    }

    public float getInnerTop() {
        return innerTop;
    }

    public float getInnerWidth() {
        return innerWidth;
    }

    public float getInnerHeight() {
        return innerHeight;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setShiftedText(String text) {
        this.shiftedText = text;
    }

    public String getShiftedText() {
        return shiftedText;
    }

    public String getLabel() {
        return label;
    }

    public Typeface getTypeface() {
        return Typeface.DEFAULT;
    }

    public int getAlpha() {
        return 255;
    }

    public Drawable getDrawable(boolean pressed) {
        // Index 1 is used only when the caller asks for the pressed look and the key is actually
        // pressed. The array must hold two entries.
        return drawables[pressed ? (isPressed() ? 1 : 0) : 0];
    }

    public int getCode() {
        return code;
    }

    public void press() {
        pressed = true;
    }

    public boolean isPressed() {
        return pressed;
    }

    public void release() {
        pressed = false;
    }

    @Override
    public void swapWith(KeyButton another) {
        // Only the code and the text move. Bounds, labels, colours and drawables stay put, so a
        // shuffle changes what a position types, not where anything is drawn.
        int temp = code;
        code = another.code;
        another.code = temp;
        String txt = text;
        text = another.text;
        another.text = txt;
    }

    public Rect getBounds() {
        return bounds;
    }

    public int getTextColor(boolean pressed) {
        // Same rule as getDrawable: the pressed colour needs both the argument and the key's own
        // pressed state.
        return pressed ? (isPressed() ? pressedTextColor : normalTextColor) : normalTextColor;
    }

    /**
     * @param alt   whether the pressed state selects the label
     * @param shift shift state, used for the key with code -1
     * @return key characters
     */
    public String getDisplayLabel(boolean alt, boolean shift) {
        // For code -1 the shown text flips with both shift and press. With shift off and the key
        // not pressed, shiftedText is shown.
        if (getCode() == -1) {
            boolean pressed = isPressed();
            return shift ? (pressed ? getShiftedText() : getLabel()) : (pressed ? getLabel() : getShiftedText());
        } else {
            return (isPressed() && alt) ? getLabel() : getShiftedText();
        }
    }

    public String getOutputText(boolean shifted) {
        if (getText() == null) {
            return null;
        }
        if (getCode() != 10) {
            // Letter case follows shift, by locale-independent rules. The code-10 key keeps its
            // text exactly as set.
            return shifted ? getText().toUpperCase(Locale.ROOT) : getText().toLowerCase(Locale.ROOT);
        } else {
            return getText();
        }
    }

    /**
     * @return Font size (px)
     */
    public int getTextSizePx(Context context) {
        // textSize is in sp and is converted per device on every call.
        return DisplayUtil.spToPx(context, textSize);
    }

    @Override
    public String toString() {
        return "[Code: " + code + " label: " + text + "]";
    }
}
