/*
 * Turns the parallel per-key arrays of a KeyboardGeometry into a list of KeyButton objects, one
 * per entry of keyCodes. For each index, createKeys reads position, size and gaps straight from
 * the arrays. It asks the private helpers for the label, hints, text size, colours and drawable
 * set, each chosen from the keyboard type and that key's code. The builder keeps no state beyond
 * its two final references, so createKeys can be called again and returns a new list each time.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * 键盘按键生成器.
 */

public class KeyListBuilder {

    /**
     * Holds parallel arrays indexed by key; every array read here must be at least as long as
     * keyCodes, or createKeys throws ArrayIndexOutOfBoundsException.
     */
    public final KeyboardGeometry layout;
    public final KeyboardDrawables drawables;

    public KeyListBuilder(KeyboardGeometry layout, KeyboardDrawables drawables) {
        this.layout = layout;
        this.drawables = drawables;
    }

    /**
     * The same code can map to different sets depending on the type: code -17 gives
     * deleteDrawables on a number keyboard but altDrawables on QWERT_KEYBOARD. Code -3 gives
     * deleteDrawables on a number keyboard but numberDrawables elsewhere. On number keyboards
     * every unlisted code falls to shiftDrawables; elsewhere it falls to normalDrawables.
     */
    private Drawable[] pickDrawables(int i) {
        SIPKeyboardType type = layout.type;
        if (type == SIPKeyboardType.NUMBER_KEYBOARD || type == SIPKeyboardType.NUMBER_KEYBOARD_SWITCH) {
            // 数字键盘
            switch (getKeyCode(i)) {
                case -18:
                case -17:
                case -3:
                    return drawables.deleteDrawables;
                case 49:
                case 50:
                case 51:
                    return drawables.returnDrawables;
                default:
                    return drawables.shiftDrawables;
            }
        } else {
            int code = getKeyCode(i);
            if (code == -17 ||
                    code == -16) {
                return drawables.altDrawables;
            }
            if (code == -4 || code == -2) {
                return drawables.altDrawables;
            }
            if (code == 10) {
                return drawables.symbolDrawables;
            }
            if (code == 32) {
                return drawables.specialDrawables;
            }
            if (code == -3) {
                return drawables.numberDrawables;
            }
            if (code == -1) {
                return drawables.numberDrawables;
            }
            return drawables.normalDrawables;
        }
    }

    private int getKeyCode(int i) {
        return layout.keyCodes[i];
    }

    private float getX(int i) {
        return layout.xs[i];
    }

    private float getY(int i) {
        return layout.ys[i];
    }

    private float getWidth(int i) {
        return layout.widths[i];
    }

    private float getHeight(int i) {
        return layout.heights[i];
    }

    private int getHGap(int i) {
        return layout.hGaps[i];
    }

    private int getVGap(int i) {
        return layout.vGaps[i];
    }

    /**
     * The label depends only on the code, so two keys with the same code get the same label
     * whatever the keyboard type.
     */
    private String getLabel(int i) {
        return KeyLabels.labelFor(getKeyCode(i));
    }

    /**
     * Top hint text, or null when the key has none. Only NUMBER_KEYBOARD takes the restricted
     * branch. NUMBER_KEYBOARD_SWITCH goes through the general switch, so its code -1 key also gets
     * shiftLabels. Index 0 is the top hint and index 1 the bottom one.
     */
    private String getHintTop(int i) {
        SIPKeyboardType type = layout.type;
        if (type == SIPKeyboardType.NUMBER_KEYBOARD) {
            // 数字键盘
            if (getKeyCode(i) == -3) {
                return drawables.deleteLabels[0];
            }
            return null;
        } else {
            switch (getKeyCode(i)) {
                case -3:
                    return drawables.deleteLabels[0];
                case -1:
                    return drawables.shiftLabels[0];
                default:
                    return null;
            }
        }
    }

    /**
     * Reads index 1 of the same arrays getHintTop reads index 0 of, so deleteLabels and
     * shiftLabels need at least two entries each; on QWERT_KEYBOARD a code -1 key gets
     * shiftLabels[0] on top and shiftLabels[1] below.
     */
    private String getHintBottom(int i) {
        SIPKeyboardType type = layout.type;
        if (type == SIPKeyboardType.NUMBER_KEYBOARD) {
            // 数字键盘
            if (getKeyCode(i) == -3) {
                return drawables.deleteLabels[1];
            }
            return null;
        } else {
            switch (getKeyCode(i)) {
                case -3:
                    return drawables.deleteLabels[1];
                case -1:
                    return drawables.shiftLabels[1];
                default:
                    return null;
            }
        }
    }

    /**
     * Both number types give 28 except for code 10, which gets 20; every other type gives 20 for
     * all codes.
     */
    private int getTextSize(int i) {
        SIPKeyboardType type = layout.type;
        if (type == SIPKeyboardType.NUMBER_KEYBOARD
                || type == SIPKeyboardType.NUMBER_KEYBOARD_SWITCH
        ) {
            // 数字键盘
            switch (getKeyCode(i)) {
                case 10:
                    return 20;
                default:
                    return 28;
            }
        } else {
            switch (getKeyCode(i)) {
                case 10:
                    return 20;
                default:
                    return 20;
            }
        }
    }

    /**
     * Every branch returns KeyTables.TEXT_COLOR, so type and key code do not change the
     * result.
     */
    private int getTextColor(int i) {
        SIPKeyboardType type = layout.type;
        if (type == SIPKeyboardType.NUMBER_KEYBOARD) {
            // 数字键盘
            return KeyTables.TEXT_COLOR;
        } else {
            switch (getKeyCode(i)) {
                case 10:
                    return KeyTables.TEXT_COLOR;
                default:
                    return KeyTables.TEXT_COLOR;
            }
        }
    }

    /**
     * As in getTextColor, each branch gives KeyTables.TEXT_COLOR, so pressed and normal text
     * colours are the same.
     */
    private int getPressedTextColor(int i) {
        SIPKeyboardType type = layout.type;
        if (type == SIPKeyboardType.NUMBER_KEYBOARD) {
            // 数字键盘
            return KeyTables.TEXT_COLOR;
        } else {
            switch (getKeyCode(i)) {
                case 10:
                    return KeyTables.TEXT_COLOR;
                default:
                    return KeyTables.TEXT_COLOR;
            }
        }
    }

    /**
     * Keys come out in array order, so list index i matches geometry index i; an empty keyCodes
     * array gives an empty list.
     */
    public List<KeyButton> createKeys() {

        List<KeyButton> keys = new ArrayList<KeyButton>();
        for (int i = 0; i < layout.keyCodes.length; i++) {
            keys.add(new KeyButton(getX(i), getY(i), getWidth(i), getHeight(i), getHGap(i),
                    getVGap(i), getLabel(i), getHintTop(i), getHintBottom(i),
                    getTextSize(i), getTextColor(i), getPressedTextColor(i), getKeyCode(i),
                    pickDrawables(i)
            ));
        }

        return keys;
    }
}
