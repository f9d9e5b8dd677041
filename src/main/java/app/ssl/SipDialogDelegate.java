/*
 * Keeps a bottom dialog above the secure keyboard by padding its window's decor view with the
 * keyboard height while the keyboard shows. The padding is cleared when the keyboard hides, and
 * both callbacks reapply the bottom slide animation.
 */
package app.ssl;

import android.view.Window;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorvatix.mobile.pridator.PridaTorText;
import com.lorvatix.mobile.pridator.PridaTorTextDelegator;

/// 随安全键盘的显示和隐藏调整对话框底部的留白
public class SipDialogDelegate implements PridaTorTextDelegator {

    public final MaterialDialog dialog;

    public SipDialogDelegate(MaterialDialog dia) {
        this.dialog = dia;
    }

    @Override
    public void afterKeyboardHidden(PridaTorText v, int keyboardHeight) {
        Window w = this.dialog.getWindow();
        w.setWindowAnimations(com.melvitix.ynrcc.openapi.R.style.AnimBottom);
        // All four paddings go back to zero, so any padding set on the decor view elsewhere is
        // also lost.
        w.getDecorView().setPadding(0, 0, 0, 0);
    }

    @Override
    public void beforeKeyboardShow(PridaTorText v, int keyboardHeight) {
        Window w = this.dialog.getWindow();
        w.setWindowAnimations(com.melvitix.ynrcc.openapi.R.style.AnimBottom);
        // Uses the height reported by the text field, not the keyboardHeight argument.
        w.getDecorView().setPadding(0, 0, 0, v.getKeyBoardHeight());
    }

    /**
     * Clicks and text changes need no layout change, so these do nothing.
     */
    @Override
    public void afterClickDown(PridaTorText v) {

    }

    @Override
    public void onTextChangeListener(int before, int after) {

    }
}
