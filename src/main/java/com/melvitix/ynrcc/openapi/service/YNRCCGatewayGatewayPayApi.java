/*
 * Implements the payment-gateway calls as a process-wide singleton. pay, sign and authSign share
 * one sequence: validate the signed data, set up SSL, send a GET with Plain and Signature to a
 * gateway endpoint, and handle the JSON reply on the main thread while a loading indicator is
 * shown. On success, pay and authSign hand the listener to a confirmation or authorization screen.
 * sign instead shows an agreement dialog and then starts MbpSignUpActivity. Its final result comes
 * back by broadcast, which YNRCCGatewayBroadcast delivers to the static signUpListener saved by
 * sign.
 */
package com.melvitix.ynrcc.openapi.service;

import app.request.RequestConfig;
import app.ssl.AgreementCallback;
import app.ssl.ServerResponseUtils;
import app.ssl.SslManager;
import app.webview.delegate.PhotoAlbumUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Keep;

import http.GetRequest;
import http.HttpClient;

import cn.jalsavo.vplus.core.util.log.LoggerProxy;

import com.alibaba.fastjson.JSONObject;
import com.melvitix.ynrcc.openapi.R;
import com.melvitix.ynrcc.openapi.activity.MbpSignUpActivity;
import com.melvitix.ynrcc.openapi.data.GatewayPayData;
import com.melvitix.ynrcc.openapi.data.GatewayPayRespData;
import com.melvitix.ynrcc.openapi.data.GatewaySignUserData;
import com.melvitix.ynrcc.openapi.exception.OpenApiException;
import com.melvitix.ynrcc.openapi.utils.StringUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

@Keep
public final class YNRCCGatewayGatewayPayApi implements GatewayPayApi {

    /**
     * Written by sign before its request starts and read by the broadcast receiver. Only the most
     * recent sign call's listener is kept, and nothing shown here clears it.
     */
    @SuppressLint("StaticFieldLeak")
    public static PayServiceListener signUpListener;

    /**
     * Private, so the only instance is the one created in Holder.
     */
    private YNRCCGatewayGatewayPayApi(){}

    /**
     * Holder.INSTANCE is created when Holder is first initialized, which the first call here
     * triggers.
     */
    public static YNRCCGatewayGatewayPayApi getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public void authSign(Activity activity, GatewayPayData data, PayServiceListener listener) {
        // Invalid data is reported to the listener straight away, with no network call and no
        // loading indicator.
        try {
            data.validate();
        } catch (OpenApiException e) {
            LoggerProxy.e(e, e.getMessage());
            listener.onFail(e);
            return;
        }

        // ssl
        SslManager.initConfigurator(activity);
        SslManager.initHttps(activity);

        // The authorization query endpoint is appended to the configured base URL. The plain data
        // and its signature are sent as the query parameters.
        GetRequest request = HttpClient.get(RequestConfig.pwebBaseUrl + "SDKPayGateFastPaySign4MAuthorizationQry.do");
        request.param.add("Plain", data.getPlain());
        request.param.add("Signature", data.getSignature());
        // observeOn puts the callbacks and the UI work on the main thread. The loading indicator
        // appears when the request is subscribed, and doFinally hides it after success, error or
        // disposal.
        request
                .execute(JSONObject.class)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> PhotoAlbumUtils.showLoading(activity))
                .doFinally(PhotoAlbumUtils::hideLoading)
                .subscribe(respData -> {
                    // A successful reply only opens the authorization screen; that screen receives
                    // the listener and is left to report the final result.
                    if (ServerResponseUtils.isSuccess(respData)) {
                        PhotoAlbumUtils.showAuthorization(activity, data, listener);
                    } else {
                        // The server answered with an error, which is turned into an
                        // OpenApiException from the response body.
                        listener.onFail(ServerResponseUtils.parseErrorResponse(respData));
                    }
                }, throwable -> {
                    LoggerProxy.e(throwable, throwable.getMessage());
                    // Transport or parsing failures keep the throwable's message under the
                    // HTTP_ERR_MSG code, 32786.
                    listener.onFail(new OpenApiException(throwable.getMessage(), OpenApiException.ERR.HTTP_ERR_MSG.getCode()));
                });
    }

    @Override
    public void pay(Activity activity, GatewayPayData sign, PayServiceListener listener) {
        try {
            sign.validate();
        } catch (OpenApiException e) {
            LoggerProxy.e(e, e.getMessage());
            listener.onFail(e);
            return;
        }

        // ssl
        SslManager.initConfigurator(activity);
        SslManager.initHttps(activity);

        // Uses the pre-payment endpoint, with the fixed PAY_MODE value "QS" added to Plain and
        // Signature.
        GetRequest request = HttpClient.get(RequestConfig.pwebBaseUrl + "SDKPayGateFastPayPre.do");
        request.param.add("Plain", sign.getPlain());
        request.param.add("Signature", sign.getSignature());
        request.param.add("PAY_MODE", "QS");
        request
                .execute(JSONObject.class)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> PhotoAlbumUtils.showLoading(activity))
                .doFinally(PhotoAlbumUtils::hideLoading)
                .subscribe(respData -> {
                    // On success the reply must supply Mer_IdName, Amount and PayerAcNo, which the
                    // confirmation screen displays. The listener goes along with it for the final
                    // outcome.
                    if (ServerResponseUtils.isSuccess(respData)) {
                        // 展示支付确认信息
                        PhotoAlbumUtils.showPayConfirm(activity, respData.getString("Mer_IdName"), respData.getString("Amount"), respData.getString("PayerAcNo"), sign, listener);
                    } else {
                        listener.onFail(ServerResponseUtils.parseErrorResponse(respData));
                    }
                }, throwable -> {
                    LoggerProxy.e(throwable, throwable.getMessage());
                    listener.onFail(new OpenApiException(throwable.getMessage(), OpenApiException.ERR.HTTP_ERR_MSG.getCode()));
                });
    }

    @Override
    public void sign(Activity activity, GatewayPayData sign, GatewaySignUserData userData, PayServiceListener listener) {
        try {
            sign.validate();
        } catch (OpenApiException e) {
            LoggerProxy.e(e, e.getMessage());
            listener.onFail(e);
            return;
        }

        // ssl
        SslManager.initConfigurator(activity);
        SslManager.initHttps(activity);

        // Stored before the request so the broadcast receiver can find it later. It stays set even
        // if the request or the dialog fails.
        signUpListener = listener;

        GetRequest request = HttpClient.get(RequestConfig.pwebBaseUrl + "SDKPayGateFastPayQryMerName.do");
        request.param.add("Plain", sign.getPlain());
        request.param.add("Signature", sign.getSignature());
        request
                .execute(JSONObject.class)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> PhotoAlbumUtils.showLoading(activity))
                .doFinally(PhotoAlbumUtils::hideLoading)
                .subscribe(respData -> showSignAuth(activity, listener, sign, userData, respData), throwable -> {
                    LoggerProxy.e(throwable, throwable.getMessage());
                    listener.onFail(new OpenApiException(throwable.getMessage(), OpenApiException.ERR.HTTP_ERR_MSG.getCode()));
                });
    }

    /**
     * Runs on the main thread with the merchant-name query reply. An error reply goes straight to
     * onFail; a success opens the agreement dialog.
     */
    private void showSignAuth(Activity activity, PayServiceListener listener,GatewayPayData payData, GatewaySignUserData signUserData, JSONObject respData) throws Throwable {
        if (ServerResponseUtils.isSuccess(respData)) {
            // Refusing fails through the passed-in listener. Agreeing opens the sign-up activity,
            // whose outcome then arrives through the broadcast and signUpListener instead of this
            // listener.
            PhotoAlbumUtils.showAgreementDialog(activity, activity.getResources().getString(R.string.mbp_auth_message), "姓名、证件号码、卡号", new AgreementCallback() {
                @Override
                public void onRefuse(OpenApiException exception) {
                    listener.onFail(exception);
                }

                @Override
                public void onAgree() {
                    // The receiving activity must read the "signBundle" extra and the "sign" and
                    // "signUserData" keys inside it; both objects go in as Serializable.
                    Intent intent = new Intent(activity, MbpSignUpActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("sign", payData);
                    bundle.putSerializable("signUserData", signUserData);
                    intent.putExtra("signBundle", bundle);
                    activity.startActivity(intent);
                }
            });
        } else {
            listener.onFail(ServerResponseUtils.parseErrorResponse(respData));
        }
    }

    /**
     * 签约广播
     */
    public static class YNRCCGatewayBroadcast extends BroadcastReceiver {

        /**
         * Acts only on the sign-up action; any other action falls through the switch and does
         * nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.melvitix.ynrcc.gateway.sign.up":
                    // Checked in a fixed order: a response object means success, then a non-empty
                    // "cancel" means the user cancelled, then a non-empty "error" is passed on as
                    // text under code 32786.
                    GatewayPayRespData resp = (GatewayPayRespData) intent.getSerializableExtra("response");
                    String cancel = intent.getStringExtra("cancel");
                    String error = intent.getStringExtra("error");

                    // A null listener means sign has not run in this process since the static
                    // field was last empty, so the result is only logged.
                    if (signUpListener != null) {
                        if (resp != null) {
                            // 签约成功
                            signUpListener.onResp(resp);
                        } else if (!StringUtil.isEmpty(cancel)) {
                            // 用户取消
                            signUpListener.onFail(new OpenApiException(OpenApiException.ERR.USER_CANCEL_SIGN_UP));
                        } else if (!StringUtil.isEmpty(error)) {
                            // 交易错误
                            signUpListener.onFail(new OpenApiException(error, OpenApiException.ERR.HTTP_ERR_MSG.getCode()));
                        } else {
                            // 其他类型
                            LoggerProxy.e("other type");
                        }
                    } else {
                        // Reaching this branch means the broadcast's result is dropped; no caller
                        // is notified.
                        LoggerProxy.e("listener is null");
                    }
                    break;
            }
        }
    }

    /**
     * The instance is created in this nested class's static initializer, which the JVM runs once,
     * so getInstance always returns the same object.
     */
    public static class Holder {
        @SuppressLint("StaticFieldLeak")
        public static YNRCCGatewayGatewayPayApi INSTANCE = new YNRCCGatewayGatewayPayApi();
    }
}
