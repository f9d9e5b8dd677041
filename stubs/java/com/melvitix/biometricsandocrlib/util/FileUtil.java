/*
 * Stand-in for the camera/OCR/liveness device SDK's file helper (a device SDK, not rebuilt here):
 * a plain replacement written from this project's calls.
 */
package com.melvitix.biometricsandocrlib.util;

import java.io.File;

public final class FileUtil {

    private FileUtil() {
    }

    /** Creates the folder and its parents; true when it exists afterwards. */
    public static boolean mkDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}
