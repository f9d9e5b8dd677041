/*
 * Sink for Logger's output: isEnabled filters by Log level, and error receives tagged messages.
 */
package com.lorvatix.mobile.logging;

/**
 * Where Logger's messages go.
 */
public interface LoggingDelegate {

    /**
     * @param level an android.util.Log level
     * @return whether messages of that level are written
     */
    boolean isEnabled(int level);

    void error(String tag, String message);
}
