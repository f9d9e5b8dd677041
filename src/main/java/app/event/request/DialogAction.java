/*
 * Shows a one-button message dialog for a web page request and reports its showing and hiding back
 * to the page. doIt hides the soft keyboard and posts showDialog to the shared event handler. Show
 * and dismiss listeners call safetyCallH5 with the onShow and onHide names. The title, HTML
 * content, button text and cancelability come from the params object.
 */
package app.event.request;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.jalsavo.vplus.core.util.ui.ViewUtil;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.StringUtils;
import com.melvitix.ynrcc.openapi.R;

public class DialogAction extends ViewUtil.AbstractActivityIsLivingCanByRunCallBack {
    public final String onShow;
    public final String onHide;
    public final JSONObject params;
    public final UiEvent uiEvent;


    public DialogAction(UiEvent uiEvent, String onShow, String onHide, JSONObject params) {
        super();
        this.uiEvent = uiEvent;
        this.onShow = onShow;
        this.onHide = onHide;
        this.params = params;
    }

    @Override
    public void doIt(Activity activity) {
        KeyboardUtils.hideSoftInput(activity);
        UiEvent.getDialogHandler().post(() -> showDialog(
                activity,
                onShow,
                onHide,
                params
        ));
    }

    private void showDialog(Activity activity,
                            String onShow,
                            String onHide,
                            JSONObject params) {
        // The listeners are attached before show(), so the onShow callback fires for this display.
        MaterialDialog dialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR());
        //传入弹框事件的回调函数名称
        dialog.setOnShowListener(dialogInterface -> onShown(onShow, dialogInterface));
        dialog.setOnDismissListener(dialogInterface -> onDismissed(onHide, dialogInterface));
        // A missing or empty title leaves the dialog without one.
        String title = params.getString("title");
        if (!TextUtils.isEmpty(title)) {
            dialog.title(null, title);
        }

        //message
        String content = UiEvent.getContentParam(uiEvent, params, "content", "前端没有传递调用dialog所需要的content参数");
        // Content is rendered as HTML inside a custom text view layout; an empty result leaves the
        // dialog body blank.
        if (!StringUtils.isEmpty(content)) {
            View customView = View.inflate(activity, R.layout.mbp_dialog_text_view, null);
            TextView tvContent = customView.findViewById(R.id.ynrcb_tv_content);
            tvContent.setText(new SpannableString(Html.fromHtml(content)));

            DialogCustomViewExtKt.customView(dialog, null, customView, false, false, true, false);
        }

        // The button has no click handler of its own; a press that dismisses the dialog still
        // reaches onDismissed and thus onHide.
        dialog.positiveButton(null, UiEvent.getButtonParam(uiEvent, params, "buttonText", "确认"), null);

        //hideOnBlur：点击空白处是否可以取消弹框
        dialog.cancelable(UiEvent.getFlagParam(uiEvent, params, "hideOnBlur", false));

        dialog.show();
    }

    private void onShown(String onShow, DialogInterface dialogInterface) {
        //show弹框事件触发的回调函数名称
        if (!StringUtils.isEmpty(onShow)) {
            uiEvent.safetyCallH5(onShow, null);
        }
    }

    /**
     * Runs on every dismissal, whether by the button or, when cancelable, by tapping outside. The
     * onHide name is called before cancel() is called on the interface.
     */
    private void onDismissed(String onHide, DialogInterface dialogInterface) {
        //hide弹框事件触发的回调函数的名称
        if (!StringUtils.isEmpty(onHide)) {
            uiEvent.safetyCallH5(onHide, null);
        }
        if (dialogInterface != null) {
            dialogInterface.cancel();
        }
    }
}
