/*
 * Stand-in for the camera/OCR/liveness device SDK's result callback (a device SDK, not rebuilt
 * here): a plain replacement written from this project's calls.
 */
package com.melvitix.biometricsandocrlib.callback;

import java.util.HashMap;

public interface ResultCallBack {

    /**
     * The liveness flow ended.
     *
     * @param allImageResult the image taken for each action, keyed by action code
     */
    void result(boolean isSuccess, boolean isCancel, String error,
                double similarity, int livingResult, byte[] imageResult,
                HashMap<Integer, byte[]> allImageResult);
}
