/*
 * Callback that is told of an error or of completion, with no result value.
 */
package app.callback;

/**
 * 功能:等待回调
 */
public interface ResultCallback {
    void onError(Throwable throwable);

    void onFinish();
}
