/*
 * Logging delegate that prints to Android logcat under a combined tag. Levels from WARN upward are
 * enabled by default, and one eagerly created instance is shared through INSTANCE.
 */
package com.lorvatix.mobile.logging;

import android.util.Log;

public class LogcatLogger implements LoggingDelegate {
    public static final LogcatLogger INSTANCE = new LogcatLogger();
    public String tag = "unknown";
    public int level = Log.WARN;

    public static LogcatLogger getInstance() {
        return INSTANCE;
    }

    /**
     * @see LoggingDelegate#isEnabled(int)
     */
    @Override
    public boolean isEnabled(int level) {
        return this.level <= level;
    }

    private String withTag(String callerTag) {
        // Tag "unknown" and caller "Foo" give "unknown:Foo"; a null tag leaves the caller tag as
        // it is.
        return tag != null ? tag + ":" + callerTag : callerTag;
    }

    private void printLog(int level, String tag, String message) {
        Log.println(level, withTag(tag), message);
    }

    @Override
    public void error(String tag, String message) {
        printLog(Log.ERROR, tag, message);
    }
}
