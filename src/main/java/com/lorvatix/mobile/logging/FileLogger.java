/*
 * Logging delegate that writes messages through MLog into a log file in the app's files directory.
 * Messages at ERROR or higher go to MLog's error trace and lower levels go to its info trace.
 */
package com.lorvatix.mobile.logging;

import android.content.Context;
import android.util.Log;

import com.lorvatix.mobile.log.MLog;

public class FileLogger implements LoggingDelegate {
    public static FileLogger INSTANCE;
    public String tag = "SIPINPUT";
    public int  level = Log.ERROR;
    public FileLogger(Context context) {
        // MLog is set up when the logger is constructed, so the first getInstance call decides
        // which context's files directory holds the log.
        MLog.init(context.getFilesDir()+ "/" + "cfcalog.log", 1024*100);
    }

    public static FileLogger getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new FileLogger(context);
        }
        return INSTANCE;
    }

    public int getLevel() {
        return level;
    }
    /**
     * @see LoggingDelegate#isEnabled(int)
     */
    @Override
    public boolean isEnabled(int level) {
        // With level set to ERROR, only ERROR and ASSERT pass.
        return getLevel() <=  level;
    }

    private String withTag(String callerTag) {
        // Tag "SIPINPUT" and caller "Foo" give "[SIPINPUT:Foo]", and the message follows the
        // bracket with no space; a null tag gives "[Foo]".
        return "[" + (tag != null ? (tag + ":") : "") + callerTag + "]";
    }

    private void printLog(int level, String tag, String message) {
        if (level>=Log.ERROR) {
            MLog.traceError(withTag(tag) + message);
        } else {
            MLog.traceInfo(withTag(tag) + message);
        }
    }

    @Override
    public void error(String tag, String message) {
        printLog(Log.ERROR, tag, message);
    }
}
