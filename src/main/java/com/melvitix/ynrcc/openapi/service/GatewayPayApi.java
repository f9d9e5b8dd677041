/*
 * Declares the online-payment operations: pay, sign, and authSign. Each takes the current
 * Activity, a GatewayPayData holding plain and signed data, and a listener. None returns a value;
 * the outcome reaches the caller only through PayServiceListener, either as a response object or
 * as an OpenApiException.
 */
package com.melvitix.ynrcc.openapi.service;

import android.app.Activity;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.melvitix.ynrcc.openapi.data.GatewayPayData;
import com.melvitix.ynrcc.openapi.data.GatewayPayRespData;
import com.melvitix.ynrcc.openapi.data.GatewaySignUserData;
import com.melvitix.ynrcc.openapi.exception.OpenApiException;

import java.io.Serializable;

@Keep
public interface GatewayPayApi {

    /**
     * 在线支付功能 - 支付
     *
     * @param activity 当前 {@link Activity} 上下文
     * @param sign 支付数据对象，包含原始数据及已签名数据
     * @param listener 支付接口请求结果监听
     */
    void pay(Activity activity, GatewayPayData sign, PayServiceListener listener);

    /**
     * 在线支付功能 - 签约
     *
     * @param activity 当前 {@link Activity} 上下文
     * @param sign 支付数据对象，包含原始数据及已签名数据
     * @param userData 用户信息活动跳转数据对象
     * @param listener 签约接口请求结果监听
     */
    void sign(Activity activity, GatewayPayData sign, GatewaySignUserData userData, PayServiceListener listener);


    /**
     * 在线支付功能 - 签约认证
     *
     * @param activity 当前 {@link Activity} 上下文
     * @param data 认证数据对象，包含原始数据及已签名数据
     * @param listener 认证接口请求结果监听
     */
    void authSign(@NonNull Activity activity, GatewayPayData data, @NonNull PayServiceListener listener);


    /**
     * Extends Serializable, so the listener type is accepted wherever a Serializable is required.
     * onFail carries failures; onResp carries a successful GatewayPayRespData.
     */
    interface PayServiceListener extends Serializable {
        void onFail(OpenApiException ex);
        void onResp(GatewayPayRespData resp);
    }
}
