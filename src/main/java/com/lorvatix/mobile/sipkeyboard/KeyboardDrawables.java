/*
 * Builds the background drawable pairs for each kind of keyboard key and keeps references to two
 * icon label arrays. In every pair, index 0 is the normal look and index 1 is the pressed look,
 * which is the index KeyButton.getDrawable picks. All dp sizes are converted to pixels for the
 * given context once, at construction.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lorvatix.mobile.util.DisplayUtil;
import com.lorvatix.mobile.util.DrawableFactory;

/**
 * Background drawables (normal and pressed) and label sets for the keyboard keys.
 */
public class KeyboardDrawables {
    public final Drawable[] normalDrawables;
    public final Drawable[] altDrawables;
    public final Drawable[] symbolDrawables;
    public final Drawable[] numberDrawables;
    public final Drawable[] specialDrawables;
    public final Drawable[] shiftDrawables;
    public final Drawable[] returnDrawables;
    public final Drawable[] deleteDrawables;
    public final String[] shiftLabels;
    public final String[] deleteLabels;

    public KeyboardDrawables(Context context) {
        // Ordinary keys use whiteColor normally and keyColor when pressed, each built with the
        // same 4dp and 1dp sizes and with borderColor.
        normalDrawables = new Drawable[]{
                DrawableFactory.createRoundRect(SipKeyboardResources.whiteColor, SipKeyboardResources.whiteColor, DisplayUtil.dpToPx(context, 4),
                        DisplayUtil.dpToPx(context, 1), SipKeyboardResources.borderColor),
                DrawableFactory.createRoundRect(SipKeyboardResources.keyColor, SipKeyboardResources.keyColor, DisplayUtil.dpToPx(context, 4),
                        DisplayUtil.dpToPx(context, 1), SipKeyboardResources.borderColor)
        };
        // Alt keys reverse the scheme: keyPressedColor normally and opaqueWhiteColor when pressed.
        altDrawables = new Drawable[]{
                DrawableFactory.createRoundRect(SipKeyboardResources.keyPressedColor, SipKeyboardResources.keyPressedColor, DisplayUtil.dpToPx(context, 4),
                        DisplayUtil.dpToPx(context, 1), SipKeyboardResources.borderColor),
                DrawableFactory.createRoundRect(SipKeyboardResources.opaqueWhiteColor, SipKeyboardResources.opaqueWhiteColor, DisplayUtil.dpToPx(context, 4),
                        DisplayUtil.dpToPx(context, 1), SipKeyboardResources.borderColor)
        };
        // Symbol keys use the alt colours in their own array, so this pair can be changed without
        // touching the alt pair.
        symbolDrawables = new Drawable[]{
                DrawableFactory.createRoundRect(SipKeyboardResources.keyPressedColor, SipKeyboardResources.keyPressedColor, DisplayUtil.dpToPx(context, 4),
                        DisplayUtil.dpToPx(context, 1), SipKeyboardResources.borderColor),
                DrawableFactory.createRoundRect(SipKeyboardResources.opaqueWhiteColor, SipKeyboardResources.opaqueWhiteColor, DisplayUtil.dpToPx(context, 4),
                        DisplayUtil.dpToPx(context, 1), SipKeyboardResources.borderColor)
        };
        // Number keys repeat the alt colours in a separate array.
        numberDrawables = new Drawable[]{
                DrawableFactory.createRoundRect(SipKeyboardResources.keyPressedColor, SipKeyboardResources.keyPressedColor, DisplayUtil.dpToPx(context, 4),
                        DisplayUtil.dpToPx(context, 1), SipKeyboardResources.borderColor),
                DrawableFactory.createRoundRect(SipKeyboardResources.opaqueWhiteColor, SipKeyboardResources.opaqueWhiteColor, DisplayUtil.dpToPx(context, 4),
                        DisplayUtil.dpToPx(context, 1), SipKeyboardResources.borderColor)
        };
        // Special keys use the same colours as ordinary keys.
        specialDrawables = new Drawable[]{
                DrawableFactory.createRoundRect(SipKeyboardResources.whiteColor, SipKeyboardResources.whiteColor, DisplayUtil.dpToPx(context, 4),
                        DisplayUtil.dpToPx(context, 1), SipKeyboardResources.borderColor),
                DrawableFactory.createRoundRect(SipKeyboardResources.keyColor, SipKeyboardResources.keyColor, DisplayUtil.dpToPx(context, 4),
                        DisplayUtil.dpToPx(context, 1), SipKeyboardResources.borderColor)
        };
        // Shift uses framed drawables with a 1dp borderColor frame instead of round rectangles,
        // white normally and keyColor when pressed.
        shiftDrawables = new Drawable[]{
                DrawableFactory.createFramed(SipKeyboardResources.borderColor, DisplayUtil.dpToPx(context, 1), SipKeyboardResources.whiteColor),
                DrawableFactory.createFramed(SipKeyboardResources.borderColor, DisplayUtil.dpToPx(context, 1), SipKeyboardResources.keyColor),
        };
        // Return uses the corner variant of the framed drawable and is otherwise coloured like
        // shift.
        returnDrawables = new Drawable[]{
                DrawableFactory.createFramedWithCorner(SipKeyboardResources.borderColor, DisplayUtil.dpToPx(context, 1), SipKeyboardResources.whiteColor, 0),
                DrawableFactory.createFramedWithCorner(SipKeyboardResources.borderColor, DisplayUtil.dpToPx(context, 1), SipKeyboardResources.keyColor, 0)
        };
        // Delete puts the alt colour pair on a framed drawable.
        deleteDrawables = new Drawable[]{
                DrawableFactory.createFramed(SipKeyboardResources.borderColor, DisplayUtil.dpToPx(context, 1), SipKeyboardResources.keyPressedColor),
                DrawableFactory.createFramed(SipKeyboardResources.borderColor, DisplayUtil.dpToPx(context, 1), SipKeyboardResources.opaqueWhiteColor)
        };

        // Both label fields point at the resource arrays themselves, so a write through either
        // name changes the shared array.
        shiftLabels = SipKeyboardResources.keyIconStringsAlt;
        deleteLabels = SipKeyboardResources.keyIconStrings;
    }
}
