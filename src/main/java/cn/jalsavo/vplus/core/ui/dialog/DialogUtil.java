/*
 * Builds and shows MaterialDialog prompts using the framework's string resources, after checking
 * that the activity is still living, since a window cannot be shown on a finishing or destroyed
 * activity. Each method returns the shown dialog so the caller can dismiss it, or null when
 * nothing was shown.
 */
package cn.jalsavo.vplus.core.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melvitix.ynrcc.openapi.R;

import cn.jalsavo.vplus.core.util.ui.ViewUtil;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The framework's message dialogs.
 */
public final class DialogUtil {

    private DialogUtil() {
    }

    /**
     * A prompt with message and a confirm button, plus a cancel button when onNegative is given.
     * Each button closes the dialog and then runs its callback (null: just close). Shows nothing
     * and returns null when the activity is gone.
     */
    public static MaterialDialog showMaterialDialog(Activity activity, String message, boolean cancelable,
                                                    Function1<? super MaterialDialog, Unit> onPositive,
                                                    Function1<? super MaterialDialog, Unit> onNegative) {
        if (!ViewUtil.activityIsLiving(activity)) {
            return null;
        }
        MaterialDialog dialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR());
        dialog.title(R.string.viewplus_dialog_title, null);
        dialog.message(null, message, null);
        dialog.positiveButton(R.string.viewplus_dialog_ok, null, onPositive);
        if (onNegative != null) {
            dialog.negativeButton(R.string.viewplus_dialog_cancel, null, onNegative);
        }
        // When false, back and touches outside the dialog do not close it, so only the buttons do.
        dialog.cancelable(cancelable);
        dialog.show();
        return dialog;
    }

    /**
     * A dialog with title and message whose button cancels it; onCancel hears every cancel (the
     * button, or back when cancelable). Returns null when the activity is gone.
     */
    public static MaterialDialog dialog(Activity activity, String title, String message,
                                        DialogInterface.OnCancelListener onCancel) {
        if (!ViewUtil.activityIsLiving(activity)) {
            return null;
        }
        MaterialDialog dialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR());
        // The title is raw text here, unlike showMaterialDialog, which always uses the fixed title
        // resource.
        dialog.title(null, title);
        dialog.message(null, message, null);
        // The button calls cancel rather than dismiss, so the cancel listener fires for it just as
        // for back. A plain dismiss would skip onCancel.
        dialog.positiveButton(R.string.viewplus_dialog_ok, null, shown -> {
            shown.cancel();
            return Unit.INSTANCE;
        });
        // With onCancel null, a cancel simply closes the dialog.
        dialog.setOnCancelListener(onCancel);
        dialog.show();
        return dialog;
    }
}
