/*
 * Stand-in for the camera/OCR/liveness device SDK's Base64 helper (a device SDK, not rebuilt
 * here): a plain replacement written from this project's calls.
 */
package com.melvitix.biometricsandocrlib.util;

import android.util.Base64;

public final class Base64Utils {

    private Base64Utils() {
    }

    /** Base64 of the bytes on one line. */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
