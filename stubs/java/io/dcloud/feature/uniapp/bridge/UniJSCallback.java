/*
 * Stand-in for the uni-app runtime's JS callback (host program, not served): the host hands one
 * to a module method and delivers what the module passes back to the page's JS function.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Delivers data to JS; the callback is released afterwards. */
    void invoke(Object data);

    /** Delivers data to JS and keeps the callback usable for later calls. */
    void invokeAndKeepAlive(Object data);
}
