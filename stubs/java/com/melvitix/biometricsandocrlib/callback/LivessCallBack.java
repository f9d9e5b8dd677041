/*
 * Stand-in for the camera/OCR/liveness device SDK's liveness callback (a device SDK, not rebuilt
 * here): a plain replacement written from this project's calls.
 */
package com.melvitix.biometricsandocrlib.callback;

public interface LivessCallBack {

    /**
     * The liveness check captured a face and leaves its verdict to the caller's server.
     *
     * @param bitmap       the face image (JPEG bytes)
     * @param ticket       the capture's ticket
     * @param source       the whole camera frame (JPEG bytes)
     * @param sourceTicket the frame's ticket
     * @param serverLive   true: the caller checks the face on its server
     */
    void OnLivessSerResult(byte[] bitmap, String ticket, byte[] source, String sourceTicket, boolean serverLive);
}
