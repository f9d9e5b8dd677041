package app.webview.delegate;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import app.request.RequestConfig;
import app.security.EncryptParams;
import app.security.PasswordEncryptor;
import app.ssl.AgreementCallback;
import app.ssl.ServerResponseUtils;
import app.ssl.SipDialogDelegate;

import cn.jalsavo.vplus.core.app.ViewPlus;
import cn.jalsavo.vplus.core.util.log.LoggerProxy;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.alibaba.fastjson.JSONObject;
import com.lorvatix.mobile.pridator.PridaTorText;
import com.melvitix.ynrcc.openapi.R;
import com.melvitix.ynrcc.openapi.data.GatewayPayData;
import com.melvitix.ynrcc.openapi.data.GatewayPayRespData;
import com.melvitix.ynrcc.openapi.exception.OpenApiException;
import com.melvitix.ynrcc.openapi.service.GatewayPayApi.PayServiceListener;
import com.melvitix.ynrcc.openapi.utils.StringUtil;

import http.GetRequest;
import http.HttpClient;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

import kotlin.Unit;

/**
 * Dialogs, loading indicator and device helpers shared by the SDK, the gateway flows and the H5
 * container.
 */
public final class PhotoAlbumUtils {

    private PhotoAlbumUtils() {
    }

    // ---- SDK side: agreement dialog, loading, messages ----

    // ---- gateway flows: pay confirmation and authorisation dialogs ----

    /**
     * 支付确认：商户名称、支付金额、付款账号及安全键盘输入的交易密码（对话框随键盘上移）。
     * 确认后加密密码随支付数据发往银行，结果回调 onResp / onFail；加密失败、取消均回调 onFail.
     */
    public static void showPayConfirm(Activity activity, String merchantName, String amount,
                                      String payerAccount, GatewayPayData data,
                                      PayServiceListener listener) {
        MaterialDialog dialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR()).cancelable(false);
        dialog.title(null, "支付确认");
        DialogCustomViewExtKt.customView(dialog, R.layout.mbp_dialog_pay_confirm, null, true, false, true, false);
        View view = DialogCustomViewExtKt.getCustomView(dialog);
        ((TextView) view.findViewById(R.id.mbp_tv_pay_mer_name)).setText(merchantName);
        ((TextView) view.findViewById(R.id.mbp_tv_pay_amount)).setText(amount);
        ((TextView) view.findViewById(R.id.mbp_tv_pay_payer_acno)).setText(payerAccount);

        PridaTorText password = view.findViewById(R.id.mbp_set_pay_password);
        // 键盘监听与加密共用同一加密参数
        EncryptParams sipHelper = new EncryptParams();
        password.setSipDelegator(new SipDialogDelegate(dialog));
        password.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                password.showSecurityKeyBoard();
                PasswordEncryptor.watchKeyboard(password, sipHelper,
                        () -> ViewPlus.getHandler().postDelayed(password::hideSecurityKeyBoard, 100L));
            }
        });

        dialog.positiveButton(null, "确认支付", d -> {
            password.hideSecurityKeyBoard();
            String trsPassword;
            try {
                trsPassword = PasswordEncryptor.encrypt(password, sipHelper, activity);
            } catch (Exception e) {
                LoggerProxy.e(e, "交易密码加密出错");
                trsPassword = null;
            }
            if (StringUtil.isEmpty(trsPassword)) {
                listener.onFail(new OpenApiException(OpenApiException.ERR.GET_SER_PWD_ERR_MSG));
            } else {
                JSONObject params = new JSONObject();
                params.put("PAY_MODE", "QS");
                params.put("TrsPassword", trsPassword);
                sendGatewayRequest(activity, "SDKPayGateFastPay.do", data, params, listener);
            }
            return Unit.INSTANCE;
        });
        dialog.negativeButton(null, "取消", d -> {
            password.hideSecurityKeyBoard();
            listener.onFail(new OpenApiException(OpenApiException.ERR.USER_CANCEL_SIGN_UP));
            return Unit.INSTANCE;
        });
        dialog.show();
    }

    /**
     * 签约授权：授权协议对话框，同意后向银行提交授权，结果回调 onResp / onFail；拒绝回调 onFail.
     */
    public static void showAuthorization(Activity activity, GatewayPayData data,
                                         PayServiceListener listener) {
        showAgreementDialog(activity, activity.getResources().getString(R.string.mbp_auth_message),
                "姓名、证件号码、卡号", new AgreementCallback() {
                    @Override
                    public void onAgree() {
                        sendGatewayRequest(activity, "SDKPayGateFastPaySign4MAuthorization.do", data,
                                new JSONObject(), listener);
                    }

                    @Override
                    public void onRefuse(OpenApiException exception) {
                        listener.onFail(exception);
                    }
                });
    }

    /**
     * 取交易令牌后发送网关交易（Plain、Signature、令牌及 params），成功时以服务端返回的 Plain、
     * Signature 回调 onResp，否则回调 onFail.
     */
    private static void sendGatewayRequest(Activity activity, String action, GatewayPayData data,
                                           JSONObject params, PayServiceListener listener) {
        HttpClient.postForm(RequestConfig.pwebBaseUrl + "GenToken.do")
                .execute(JSONObject.class)
                .flatMap(token -> {
                    if (!ServerResponseUtils.isSuccess(token)) {
                        return Observable.just(token);
                    }
                    GetRequest request = HttpClient.postForm(RequestConfig.pwebBaseUrl + action);
                    request.param.add("Plain", data.getPlain());
                    request.param.add("Signature", data.getSignature());
                    request.param.add("_tokenName", token.getString("_tokenName"));
                    request.param.addAll(params);
                    return request.execute(JSONObject.class);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showLoading(activity))
                .doFinally(PhotoAlbumUtils::hideLoading)
                .subscribe(resp -> {
                    if (ServerResponseUtils.isSuccess(resp)) {
                        listener.onResp(new GatewayPayRespData(resp.getString("Plain"), resp.getString("Signature")));
                    } else {
                        listener.onFail(ServerResponseUtils.parseErrorResponse(resp));
                    }
                }, throwable -> {
                    LoggerProxy.e(throwable, throwable.getMessage());
                    listener.onFail(new OpenApiException(ServerResponseUtils.getThrowableMessage(throwable),
                            OpenApiException.ERR.HTTP_ERR_MSG.getCode()));
                });
    }

    // ---- device: album, compression, screenshots, permissions ----
}
