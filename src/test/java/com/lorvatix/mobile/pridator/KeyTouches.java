/*
 * Drives a shown PridaTorText keyboard with synthetic touches. Each press or release looks up the
 * key by code in the keyboard view's model and dispatches a DOWN or UP event at the centre of its
 * bounds. Release then advances the main looper by 20 ms, so work the key queued can run before
 * the next key.
 */
package com.lorvatix.mobile.pridator;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;

/** Finger touches on a shown PridaTorText keyboard, by key code. */
public final class KeyTouches {

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(PridaTorText field, int action, int code) {
        Rect b = field.keyboardView.model.findKeyByCode(code).getBounds();
        // Down time, event time and meta state are all 0; only the action and the position matter
        // to the keyboard view.
        MotionEvent e = MotionEvent.obtain(0, 0, action, b.centerX(), b.centerY(), 0);
        field.keyboardView.dispatchTouchEvent(e);
        e.recycle();
    }

    public static void press(PridaTorText field, int code) {
        touch(field, MotionEvent.ACTION_DOWN, code);
    }

    public static void release(PridaTorText field, int code) {
        touch(field, MotionEvent.ACTION_UP, code);
        idle(20);
    }

    public static void tap(PridaTorText field, int... codes) {
        for (int code : codes) {
            press(field, code);
            release(field, code);
        }
    }

    public static void type(PridaTorText field, String chars) {
        // Each char goes in as its own key code, so only keys whose code equals the character
        // value can be typed this way.
        for (char c : chars.toCharArray()) {
            tap(field, c);
        }
    }
}
