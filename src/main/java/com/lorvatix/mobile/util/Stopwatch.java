/*
 * Counts from construction, and start() resets the count; uptimeMillis stops during deep sleep, so
 * time asleep is not counted.
 */
package com.lorvatix.mobile.util;

import android.os.SystemClock;

/**
 * Measures the time since the last start, on the uptime clock the main thread's handlers use.
 */
public final class Stopwatch {

    private long startedAt = SystemClock.uptimeMillis();

    /** (Re)starts the measurement from now. */
    public void start() {
        startedAt = SystemClock.uptimeMillis();
    }

    public long elapsedMillis() {
        return SystemClock.uptimeMillis() - startedAt;
    }
}
