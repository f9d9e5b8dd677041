/*
 * Single no-argument callback that runs an action and returns nothing.
 */
package app.callback;

/**
 * 功能:执行某个操作的回调
 */
public interface ActionCallback {
    void run();
}
