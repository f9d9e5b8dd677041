/*
 * Encodes text as UTF-8 and then as Base64 with NO_WRAP, so the output has no line breaks. For
 * example, "hi" becomes "aGk=".
 */
package cn.jalsavo.vplus.core.util.base64;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 for text handed to H5 pages.
 */
public final class Base64Util {

    private Base64Util() {
    }

    /**
     * The UTF-8 bytes of text in Base64, on one line; null gives an empty string.
     */
    public static String base64EncodeToStr(String text) {
        if (text == null) {
            return "";
        }
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
