/*
 * Turns touch events into key presses on top of KeyboardView and reports them to registered
 * KeyListener objects. A down or move finds the key under the finger through the model. When that
 * key changes, the previous pressed key is cancelled and the new one activated; an up releases the
 * key under the finger. pressedKey, the handler-driven repeatTask and the clock are shared between
 * these steps, and releasing blocks moves between an up and the next down. Every listener call
 * runs while holding the view's monitor, the same lock that addListener, removeListener and
 * clearListeners take.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lorvatix.mobile.util.Stopwatch;

import java.util.ArrayList;
import java.util.List;

/**
 * 触屏键盘组件
 */
public class TouchKeyboardView extends KeyboardView {

    /**
     * The key currently held down, or null; onPress, onMove and repeatTask compare against it by
     * identity.
     */
    public KeyButton pressedKey;
    /**
     * Created without a Looper argument, so it posts to the thread that built the view.
     */
    public Handler handler = new Handler();
    /**
     * Milliseconds before the first repeat of a held key and between later repeats.
     */
    public int longPressDelay = 300;
    /**
     * Set on an up and cleared on the next down; while set, moves are ignored.
     */
    public boolean releasing;

    /** 时钟, 计算按键使用*/
    public final Stopwatch clock = new Stopwatch();

    public TouchKeyboardView(Context context) {
        this(context, null);
    }

    public TouchKeyboardView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * 事件分发
     */
    private void dispatchTouch(MotionEvent event) {
        synchronized (this) {
            for (KeyListener listener : listeners) {
                listener.onTouch(event);
            }
        }
    }

    /**
     * 手指按下显示按键
     */
    private void onPress(MotionEvent event) {
        releasing = false;
        KeyButton key = findKeyAt(event);
        if (key == null) {
            return;
        }
        if (key == pressedKey) {
            return;
        }
        // The previous key is released first, and its listeners get onKeyCancelled through
        // cancelKey, before the new key activates.
        releasePressedKey();
        setPressedKey(key);
        activateKey(key);
    }

    private void setPressedKey(KeyButton key) {
        pressedKey = key;
    }

    private void onMove(MotionEvent event) {
        if (releasing) {
            return;
        }
        // Sliding off every key cancels the pressed key; sliding onto another key cancels the old
        // one and activates the new one, so listeners see the cancel before the activation.
        KeyButton key = findKeyAt(event);
        if (key == null) {
            releasePressedKey();
            return;
        }
        if (pressedKey == key) {
            return;
        }
        releasePressedKey();
        setPressedKey(key);
        activateKey(key);
    }

    /**
     * 取消按键
     */
    private void cancelKey(KeyButton key) {
        // Any scheduled repeat is stopped before the null check, so calling this with null still
        // ends repeating.
        handler.removeCallbacks(repeatTask);
        if (key == null) {
            return;
        }
        key.release();
        invalidateKey(key);
        synchronized (TouchKeyboardView.this) {
            for (KeyListener listener : listeners) {
                listener.onKeyCancelled(key);
            }
        }
    }

    private void releaseKey(KeyButton key) {
        // Same steps as cancelKey, but listeners get onKeyReleased together with the current popup
        // state.
        handler.removeCallbacks(repeatTask);
        if (key == null) {
            return;
        }
        key.release();
        invalidateKey(key);
        synchronized (TouchKeyboardView.this) {
            for (KeyListener listener : listeners) {
                listener.onKeyReleased(key, isPopupVisible());
            }
        }
    }

    /**
     * 抬起时执行
     */
    private void onRelease(MotionEvent event) {
        releasing = true;
        // The key is taken from the up position, not from pressedKey; an up outside every key
        // returns before pressedKey is cleared.
        final KeyButton key = findKeyAt(event);
        if (key == null) {
            return;
        }
        // If the key was activated less than 16 ms ago, the release is posted 16 ms later, giving
        // the pressed state time to be drawn; pressedKey is cleared right away either way.
        if (clock.elapsedMillis() < 16) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    releaseKey(key);
                }
            }, 16);
        } else {
            releaseKey(key);
        }
        pressedKey = null;
    }

    /**
     * 寻找按下区域
     */
    private KeyButton findKeyAt(MotionEvent event) {
        // Coordinates are truncated to whole pixels before the lookup; model must not be null
        // here, which onTouchEvent checks first.
        int x = (int) event.getX();
        int y = (int) event.getY();
        return model.findKeyAt(x, y);
    }

    private void activateKey(KeyButton key) {
        if (key == null) {
            return;
        }
        // The clock restarts on each activation, and onRelease measures elapsed time from this
        // point.
        clock.start();
        key.press();
        invalidateKey(key);
        // Only code -3 keys repeat, starting longPressDelay ms after activation.
        if (key.getCode() == -3) {
            handler.postDelayed(repeatTask, longPressDelay);
        }
        synchronized (TouchKeyboardView.this) {
            for (KeyListener listener : listeners) {
                listener.onKeyActivated(key, isPopupVisible());
            }
        }
    }


    /**
     * 长按重复任务
     */
    public final Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            // While a key is held, each run re-presses it, redraws it, notifies onKeyRepeated and
            // schedules itself again. It stops when pressedKey is null or the callbacks are
            // removed.
            if (pressedKey != null) {// 检测是否是已经按下键盘
                pressedKey.press();
                invalidateKey(pressedKey);// 画出对应的键位.
                synchronized (TouchKeyboardView.this) {
                    for (KeyListener listener : listeners) {
                        listener.onKeyRepeated(pressedKey);
                    }
                }
                handler.postDelayed(this, longPressDelay);
            }
        }
    };

    private void releasePressedKey() {
        // Cancels rather than releases, so listeners get onKeyCancelled; with no pressed key, this
        // only stops the repeat.
        cancelKey(pressedKey);
        pressedKey = null;
    }

    /**
     * Every read and write of this list takes the view's monitor.
     */
    public final List<KeyListener> listeners = new ArrayList<KeyListener>();

    public interface KeyListener {
        void onKeyCancelled(KeyButton key);

        void onKeyRepeated(KeyButton key);

        void onKeyActivated(KeyButton key, boolean popupVisible);

        void onKeyReleased(KeyButton key, boolean popupVisible);
        
        /**
         * 手指触摸事件
         */
        void onTouch(MotionEvent event);
    }

    public void addListener(KeyListener listener) {
        synchronized (this) {
            listeners.add(listener);
        }
    }

    public void removeListener(KeyListener listener) {
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    public void clearListeners() {
        synchronized (this) {
            listeners.clear();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops all listeners and a pending key repeat when the view leaves the window.
        handler.removeCallbacks(repeatTask);
        clearListeners();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (model == null) {
            return false;
        }
        // Returning true on a down keeps the later move and up events coming to this view; a
        // cancel ends the press with onKeyCancelled, not onKeyReleased.
        switch (event.getAction()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                onPress(event);
                return true;
            case MotionEvent.ACTION_CANCEL:
                releasePressedKey();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                onRelease(event);
                return true;
            case MotionEvent.ACTION_OUTSIDE:
                dispatchTouch(event);
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_MOVE:
                onMove(event);
                return true;
        }

        return super.onTouchEvent(event);
    }
    
    
}
