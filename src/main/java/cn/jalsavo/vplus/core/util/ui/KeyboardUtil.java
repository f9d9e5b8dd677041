/*
 * Hides the soft keyboard through InputMethodManager, using the window token of the focused view.
 */
package cn.jalsavo.vplus.core.util.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * The system soft keyboard.
 */
public final class KeyboardUtil {

    private KeyboardUtil() {
    }

    /**
     * Closes the system keyboard of the activity's focused view (or of its window).
     */
    public static void hideSystemKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        // Falls back to the decor view when nothing has focus; the decor view belongs to the same
        // window.
        View view = focused != null ? focused : activity.getWindow().getDecorView();
        InputMethodManager manager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
