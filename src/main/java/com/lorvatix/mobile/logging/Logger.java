/*
 * Static front end that tags each message with the caller class's simple name, formats it and
 * hands it to a replaceable delegate, which is logcat by default.
 */
package com.lorvatix.mobile.logging;

import android.util.Log;

import com.lorvatix.mobile.util.Checks;

import java.util.Locale;

public class Logger {
    public static LoggingDelegate delegate = LogcatLogger.getInstance();

    public static String tagFor(Class<?> clazz) {
        return clazz.getSimpleName();
    }

    public static String format(String format, Object... args) {
        // A null Locale makes String.format apply no localisation.
        return String.format((Locale) null, format, args);
    }

    public static void setDelegate(LoggingDelegate delegate) {
        Checks.notNull(delegate, "LoggingDelegate must not be null");
        Logger.delegate = delegate;
    }

    public static void error(Class<?> clazz, String message, Object... args) {
        // When the delegate rejects ERROR, the message is never formatted.
        if(delegate.isEnabled(Log.ERROR)) {
            delegate.error(tagFor(clazz), format(message, args));
        }
    }
}
