/*
 * Writes Android log lines under one tag. The message is formatted only when arguments are given,
 * so a message containing % with no arguments is logged as-is instead of throwing.
 */
package cn.jalsavo.vplus.core.util.log;

import android.util.Log;

/**
 * The framework's log: messages are formatted with String.format when arguments are given.
 */
public final class LoggerProxy {

    private static final String TAG = "ViewPlus";

    private LoggerProxy() {
    }

    private static String format(String message, Object... args) {
        if (message == null) {
            return "null";
        }
        // A null args array, from passing null as the only vararg, also counts as no arguments.
        return args == null || args.length == 0 ? message : String.format(message, args);
    }

    public static void e(Throwable throwable, String message, Object... args) {
        Log.e(TAG, format(message, args), throwable);
    }

    public static void e(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    public static void w(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }

    public static void i(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }
}
