/*
 * Shows a two-button confirm dialog for a web page request and reports the pressed button back by
 * name. doIt hides the soft keyboard and any password keyboard, then posts showConfirmDialog to
 * the shared event handler. The dialog's title, HTML content, button texts and cancelability come
 * from the params object. Each button calls safetyCallH5 with the matching callback name when one
 * was given.
 */
package app.event.request;

import android.app.Activity;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.jalsavo.vplus.core.util.log.LoggerProxy;
import cn.jalsavo.vplus.core.util.ui.ViewUtil;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.StringUtils;
import com.melvitix.ynrcc.openapi.R;

import kotlin.Unit;

public class ConfirmAction extends ViewUtil.AbstractActivityIsLivingCanByRunCallBack {
    public final UiEvent uiEvent;
    public final JSONObject params;
    public final String onConfirm;
    public final String onCancel;

    public ConfirmAction(UiEvent uiEvent, JSONObject params, String onConfirm, String onCancel) {
        super();
        this.uiEvent = uiEvent;
        this.params = params;
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
    }

    @Override
    public void doIt(Activity activity) {
        KeyboardUtils.hideSoftInput(activity);
        // The password keyboard is hidden only when the event manager's getEvent returns a
        // PasswordKeyboardEvent.
        PasswordKeyboardEvent passwordKeyboardEvent = uiEvent.getEventManager().getEvent(PasswordKeyboardEvent.class);
        if(passwordKeyboardEvent != null){
            passwordKeyboardEvent.hidePasswordKeyboard();
        }
        UiEvent.getHandler().post(() -> showConfirmDialog(activity, params, onConfirm, onCancel));
    }

    private void showConfirmDialog(Activity activity, JSONObject params, String onConfirm, String onCancel) {
        try {
            // Any exception while building or showing the dialog is caught below and only logged,
            // so the page then gets no button callback.
            MaterialDialog dialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR());

            String title = params.getString("title");
            if (!TextUtils.isEmpty(title)) {
                dialog.title(null, title);
            }

            // The fallback text is handed to parseStr as the default for this key.
            String content = UiEvent.getStringParam(uiEvent, params, "content", "前端没有传递调用dialog所需要的content参数");
            if (!StringUtils.isEmpty(content)) {
                View customView = View.inflate(activity, R.layout.mbp_dialog_text_view, null);
                TextView tvContent = customView.findViewById(R.id.ynrcb_tv_content);
                // Content is parsed as HTML, so tags such as <b> are rendered rather than shown
                // literally.
                tvContent.setText(new SpannableString(Html.fromHtml(content)));

                DialogCustomViewExtKt.customView(dialog, null, customView, false, false, true, false);
            }

            // The Kotlin button callbacks must return Unit, hence Unit.INSTANCE. The button texts
            // default to the confirm and cancel labels given here.
            dialog.positiveButton(null, UiEvent.getConfirmTextParam(uiEvent, params, "confirmText", "确认"), confirmDialog -> {
                onConfirmClicked(onConfirm, confirmDialog);
                return Unit.INSTANCE;
            });
            dialog.negativeButton(null, UiEvent.getCancelTextParam(uiEvent, params, "cancelText", "取消"), confirmDialog -> {
                onCancelClicked(onCancel, confirmDialog);
                return Unit.INSTANCE;
            });
            // hideOnBlur defaults to false, so by default the dialog cannot be cancelled by
            // tapping outside it or pressing back.
            dialog.cancelable(UiEvent.getBoolParamOrDefault(uiEvent, params, "hideOnBlur", false));

            dialog.show();
        } catch (Exception e) {
            LoggerProxy.e(e, "UIEvent _confirm err");
        }
    }

    private Unit onConfirmClicked(String onConfirm, MaterialDialog confirmDialog) {
        // A null or empty callback name means the click notifies the page of nothing.
        if (!StringUtils.isEmpty(onConfirm)) {
            uiEvent.safetyCallH5(onConfirm, null);
        }
        return Unit.INSTANCE;
    }

    private Unit onCancelClicked(String onCancel, MaterialDialog dialog) {
        if (!StringUtils.isEmpty(onCancel)) {
            uiEvent.safetyCallH5(onCancel, null);
        }
        return Unit.INSTANCE;
    }
}
