/*
 * Null-tolerant string helpers: an emptiness test, a digits-only test, and right padding built
 * from one repeated character or a repeated pad string.
 */
package com.melvitix.ynrcc.openapi.utils;

import java.util.regex.Pattern;

public class StringUtil {
    /**
     * Largest gap the char version of rightPad fills itself; larger gaps go to the String version,
     * which builds the padding with its own loop.
     */
    public static final int PAD_LIMIT = 8192;

    public StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The pattern also matches zero digits, so "" counts as numeric; a null str throws from
     * matcher, and the pattern is compiled again on every call.
     */
    public static boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * repeat 0 gives "", while a negative repeat throws IndexOutOfBoundsException.
     */
    public static String padding(int repeat, char padChar) throws IndexOutOfBoundsException {
        if (repeat < 0) {
            throw new IndexOutOfBoundsException("Cannot pad a negative amount: " + repeat);
        } else {
            char[] buf = new char[repeat];

            for (int i = 0; i < buf.length; ++i) {
                buf[i] = padChar;
            }

            return new String(buf);
        }
    }

    public static String rightPad(String str, int size) {
        return rightPad(str, size, ' ');
    }

    /**
     * size is the target length; null stays null, and a string already at or over size comes back
     * unchanged.
     */
    public static String rightPad(String str, int size, char padChar) {
        if (str == null) {
            return null;
        } else {
            int pads = size - str.length();
            if (pads <= 0) {
                return str;
            } else {
                return pads > PAD_LIMIT ? rightPad(str, size, String.valueOf(padChar)) : str.concat(padding(pads, padChar));
            }
        }
    }

    public static String rightPad(String str, int size, String padStr) {
        if (str == null) {
            return null;
        } else {
            // A null or empty padStr is replaced by a single space.
            if (isEmpty(padStr)) {
                padStr = " ";
            }

            int padLen = padStr.length();
            int strLen = str.length();
            int pads = size - strLen;
            int i;
            if (pads <= 0) {
                return str;
            } else if (padLen == 1 && pads <= PAD_LIMIT) {
                return rightPad(str, size, padStr.charAt(0));
            } else if (pads == padLen) {
                return str.concat(padStr);
            } else if (pads < padLen) {
                return str.concat(padStr.substring(0, pads));
            } else {
                // The pad string repeats and is cut to fit: rightPad("ab", 5, "xy") has pads 3 and
                // gives "abxyx", while rightPad("ab", 3, "xyz") takes the branch above and gives
                // "abx".
                char[] padding = new char[pads];
                char[] padChars = padStr.toCharArray();

                for (i = 0; i < pads; ++i) {
                    padding[i] = padChars[i % padLen];
                }

                return str.concat(new String(padding));
            }
        }
    }
}
