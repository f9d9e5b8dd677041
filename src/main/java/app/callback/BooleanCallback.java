/*
 * Callback that receives one Boolean result, which as a boxed value may be null.
 */
package app.callback;

/**
 * 功能:布尔结果回调
 */
public interface BooleanCallback {
    void accept(Boolean success);
}
