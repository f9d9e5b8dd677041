/*
 * Shows prompts through DialogUtil on a live activity and drives their buttons. showMaterialDialog
 * takes a message, a cancelable flag and optional positive and negative callbacks, and dialog
 * takes a title, a message and a cancel listener. Tests find shown text by walking the dialog's
 * view tree, click action buttons, then run the main looper before checking that the dialog closed
 * and which callbacks ran. A finished activity gets no dialog at all.
 */
package cn.jalsavo.vplus.core.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The prompts the SDK pages and H5 events show: message, buttons and callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogUtilTest {

    private final AppCompatActivity activity =
            Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    /**
     * Log of the callbacks that prompt's lambdas ran, in order; it is fresh for each test because
     * JUnit makes a new instance for each one.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Depth-first search that is true if this view or any descendant is a TextView showing exactly
     * the text.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void click(MaterialDialog dialog, WhichButton which) {
        DialogActionExtKt.getActionButton(dialog, which).performClick();
        // Dismissal and callbacks may be posted, so the looper runs before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MaterialDialog prompt(boolean withNegative) {
        // Not cancelable; the positive callback is always given and the negative one only when
        // asked for, so one helper covers both the two-button and the one-button cases.
        return DialogUtil.showMaterialDialog(activity, "姓名不能为空", false,
                shown -> {
                    calls.add("positive");
                    return Unit.INSTANCE;
                },
                withNegative ? shown -> {
                    calls.add("negative");
                    return Unit.INSTANCE;
                } : null);
    }

    @Test
    public void confirmRunsItsCallbackAndClosesThePrompt() {
        MaterialDialog dialog = prompt(true);
        assertTrue(dialog.isShowing());
        assertTrue(showsText(dialog.getView(), "姓名不能为空"));
        // A negative callback brings a negative button.
        assertTrue(DialogActionExtKt.hasActionButton(dialog, WhichButton.NEGATIVE));
        // not cancelable: back leaves it open
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        click(dialog, WhichButton.POSITIVE);
        assertFalse(dialog.isShowing());
        // Exactly one call: confirming ran the positive callback and not the negative one.
        assertEquals(1, calls.size());
        assertEquals("positive", calls.get(0));
    }

    @Test
    public void cancelRunsOnlyTheNegativeCallback() {
        MaterialDialog dialog = prompt(true);
        click(dialog, WhichButton.NEGATIVE);
        assertFalse(dialog.isShowing());
        assertEquals(1, calls.size());
        assertEquals("negative", calls.get(0));
    }

    @Test
    public void withoutCallbacksThePromptHasOneButtonThatJustCloses() {
        MaterialDialog dialog = DialogUtil.showMaterialDialog(activity, "短信验证码格式不正确", false, null, null);
        assertFalse(DialogActionExtKt.hasActionButton(dialog, WhichButton.NEGATIVE));
        click(dialog, WhichButton.POSITIVE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dialogsButtonCancelsItAndTellsOnCancel() {
        List<DialogInterface> cancelled = new ArrayList<>();
        MaterialDialog dialog = DialogUtil.dialog(activity, "提示", "未能获取到设备唯一标识", cancelled::add);
        assertTrue(showsText(dialog.getView(), "提示"));
        assertTrue(showsText(dialog.getView(), "未能获取到设备唯一标识"));

        // The single button cancels rather than dismisses, so the listener receives exactly this
        // dialog.
        click(dialog, WhichButton.POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals(1, cancelled.size());
        assertSame(dialog, cancelled.get(0));
    }

    @Test
    public void nothingIsShownOnAnActivityThatIsGone() {
        ActivityController<AppCompatActivity> controller =
                Robolectric.buildActivity(AppCompatActivity.class).setup();
        // finish marks the activity as finishing; both helpers then return null instead of a
        // dialog.
        controller.get().finish();
        assertNull(DialogUtil.showMaterialDialog(controller.get(), "x", true, null, null));
        assertNull(DialogUtil.dialog(controller.get(), "t", "m", null));
    }
}
