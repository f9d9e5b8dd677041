/*
 * Stand-in for Luban's OnCompressListener (top.zibin.luban is served by no registry here): a
 * replacement written from this project's calls.
 */
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {

    /** Called on the main thread before the image is compressed. */
    void onStart();

    /** Called on the main thread with the compressed file (or the source when it is small enough). */
    void onSuccess(File file);

    /** Called on the main thread when the image can't be read or written. */
    void onError(Throwable e);
}
