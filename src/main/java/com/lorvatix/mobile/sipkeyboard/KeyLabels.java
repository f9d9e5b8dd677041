/*
 * Maps a key code to the label shown on its key. Special codes get fixed labels, codes for keys
 * without a text label give null, and other codes give the character itself or an escape form.
 */
package com.lorvatix.mobile.sipkeyboard;

public final class KeyLabels {
    public static String labelFor(int code) {
        switch (code) {
            case -16:
                return "123";
            case -17:
                return "abc";
            case -18:
                return null;
            case -2:
                return "#+=";
            case -3:
            case -1:
                return null;
            case 10:
                // Enter, space and return get fixed Chinese labels.
                return "完成";
            case 32:
                return "空格";
            case -4:
                return "返回";
        }
        if (code < -18) {
            return String.format("\\u%02X", code);
        } else if (code < 0x100) {
            return String.format("%c", code);
        } else if (code < 0x10000) {
            return String.format("\\u%04X", code);
        } else {
            return String.format("\\U%05X", code);
        }
    }
}
