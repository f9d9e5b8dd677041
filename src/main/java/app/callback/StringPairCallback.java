/*
 * Callback that receives two strings, passed as an event name and its data.
 */
package app.callback;

/**
 * 功能:两个字符串结果的回调
 */
public interface StringPairCallback {
    void accept(String eventName, String eventData);

}
