package app.webview.delegate;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.ssl.AgreementCallback;
import app.ssl.PrivacyPolicyClickSpan;

import cn.jalsavo.vplus.core.ui.loader.LoaderCreatorProxy;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.melvitix.ynrcc.openapi.R;
import com.melvitix.ynrcc.openapi.exception.OpenApiException;

import kotlin.Unit;

/**
 * Dialogs, loading indicator and device helpers shared by the SDK, the gateway flows and the H5
 * container.
 */
public final class PhotoAlbumUtils {

    private PhotoAlbumUtils() {
    }

    // ---- SDK side: agreement dialog, loading, messages ----

    /**
     * 授权协议对话框：说明文字、共享的信息和《用户隐私政策》链接（打开隐私政策页面）；
     * 同意回调 onAgree，拒绝回调 onRefuse(用户已取消).
     */
    public static void showAgreementDialog(Activity activity, String message, String sharedData,
                                           AgreementCallback callback) {
        SpannableStringBuilder text = new SpannableStringBuilder(message)
                .append("\n\n共享信息：").append(sharedData)
                .append("\n\n详见");
        int start = text.length();
        text.append("《用户隐私政策》");
        text.setSpan(new PrivacyPolicyClickSpan(ContextCompat.getColor(activity, R.color.mbp_link), activity),
                start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        MaterialDialog dialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR());
        dialog.title(null, activity.getString(R.string.mbp_prompt));
        dialog.message(null, text, settings -> {
            settings.getMessageTextView().setMovementMethod(LinkMovementMethod.getInstance());
            return Unit.INSTANCE;
        });
        dialog.positiveButton(null, "同意", d -> {
            callback.onAgree();
            return Unit.INSTANCE;
        });
        dialog.negativeButton(null, "拒绝", d -> {
            callback.onRefuse(new OpenApiException(OpenApiException.ERR.USER_CANCEL_SIGN_UP));
            return Unit.INSTANCE;
        });
        dialog.cancelable(false);
        dialog.show();
    }

    public static void showLoading(Activity activity) {
        LoaderCreatorProxy.showLoading(activity, "请稍候...");
    }

    public static void hideLoading() {
        LoaderCreatorProxy.stopLoading();
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 服务端响应中的 ReturnMessage，为空时返回 fallback.
     */
    public static String extractMessage(JSONObject response, String fallback) {
        String message = response.getString("ReturnMessage");
        return TextUtils.isEmpty(message) ? fallback : message;
    }

    // ---- gateway flows: pay confirmation and authorisation dialogs ----

    // ---- device: album, compression, screenshots, permissions ----
}
