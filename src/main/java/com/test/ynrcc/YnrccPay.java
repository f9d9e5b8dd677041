/*
 * Bridges uni-app script calls to the YNRCC open-API SDK: init configures it, service opens an
 * access service, and sign, authSign and pay hand it a plain text with its signature. Each method
 * pulls string fields out of the options object, wraps them in the SDK's data classes, and calls
 * the matching singleton API with the current Activity. The SDK's listener then turns the outcome
 * into a JSON object with a code, "0" on success or the exception's code on failure, plus either a
 * message or the returned signature and plain text. No state is kept between calls.
 */
package com.test.ynrcc;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.melvitix.ynrcc.openapi.data.AccessServiceData;
import com.melvitix.ynrcc.openapi.data.ConfigData;
import com.melvitix.ynrcc.openapi.data.GatewayPayData;
import com.melvitix.ynrcc.openapi.data.GatewayPayRespData;
import com.melvitix.ynrcc.openapi.data.GatewaySignUserData;
import com.melvitix.ynrcc.openapi.exception.OpenApiException;
import com.melvitix.ynrcc.openapi.service.GatewayPayApi;
import com.melvitix.ynrcc.openapi.service.OpenServiceApi;
import com.melvitix.ynrcc.openapi.service.YNRCCGatewayGatewayPayApi;
import com.melvitix.ynrcc.openapi.service.YNRCCOpenServiceApi;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class YnrccPay extends UniModule {
    @UniJSMethod(uiThread = true)
    public void init(JSONObject options, final UniJSCallback callback) {
        // The context is cast without an instanceof check, so init, like every method here,
        // expects the module to run inside an Activity.
        Activity activity = (Activity)mWXSDKInstance.getContext();
        // A missing config key makes get return null and toString throw; a nested JSON object is
        // passed on as its serialized text.
        String configJson = options.get("config").toString();

        // 实例化配置信息实体对象
        ConfigData data = new ConfigData(configJson);
        // 调用 openapi初始化配置请求
        YNRCCOpenServiceApi.getInstance().config(activity, data, new OpenServiceApi.ConfigListener() {

            @Override
            public void success() {
                // 配置初始化成功
                JSONObject response = new JSONObject();
                // "0" is the success marker; failures carry the exception's own code, so the
                // script tells the outcomes apart by this field alone.
                response.put("code", "0");
                response.put("message", "初始化成功");

                // init has a single callback for both outcomes, invoked once either way.
                callback.invoke(response);
            }

            @Override
            public void error(OpenApiException openApiException) {
                // 配置初始化失败
                JSONObject response = new JSONObject();
                response.put("code", openApiException.getCode());
                response.put("message", openApiException.getMessage());

                callback.invoke(response);
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void service(JSONObject options, final UniJSCallback callback) {
        Activity activity = (Activity)mWXSDKInstance.getContext();
        String code = options.get("code").toString();
        String type = options.get("type").toString();
        // code, type and idNo must all be present, each read through toString.
        String idNo = options.get("idNo").toString();

        // 实例化接入参数对象
        AccessServiceData data = new AccessServiceData(code, type, idNo);

        // 调用服务接入接口
        YNRCCOpenServiceApi.getInstance().access2Service(activity, data, openApiException -> {
            // 接入服务失败
            JSONObject response = new JSONObject();
            response.put("code", openApiException.getCode());
            response.put("message", openApiException.getMessage());

            callback.invoke(response);
        });
    }

    /**
     * sign splits results across two callbacks: callback_ok for a response, callback_err for an
     * OpenApiException.
     */
    @UniJSMethod(uiThread = true)
    public void sign(JSONObject options, final UniJSCallback callback_ok, final UniJSCallback callback_err) {
        Activity activity = (Activity)mWXSDKInstance.getContext();
        String plain = options.get("plain").toString();
        String signature = options.get("signature").toString();
        String name = options.get("name").toString();
        String idType = options.get("id_type").toString();
        String idNo = options.get("id_no").toString();
        // All six keys are required; name, id_type, id_no and ac_no fill the signing user record
        // sent alongside the plain and signature pair.
        String acNo = options.get("ac_no").toString();

        // 实例化支付数据实体
        GatewayPayData data = new GatewayPayData(plain, signature);
        // 实例化签约用户信息（户名、证件类型、证件号、账户号）
        GatewaySignUserData signUserData = new GatewaySignUserData(name, idType, idNo, acNo);
        // 调用 openapi签约请求
        YNRCCGatewayGatewayPayApi.getInstance().sign(activity, data, signUserData, new GatewayPayApi.PayServiceListener() {
            @Override
            public void onResp(GatewayPayRespData resp) {
                // 签约成功
                JSONObject response = new JSONObject();
                response.put("code", "0");
                // The reply carries the signature and plain text returned by the SDK, not the ones
                // sent in.
                response.put("signature", resp.getSignature());
                response.put("plain", resp.getPlain());

                // invoke releases callback_ok after this single use, whereas the failure path uses
                // invokeAndKeepAlive so callback_err stays usable for further calls.
                callback_ok.invoke(response);
            }

            @Override
            public void onFail(OpenApiException openApiException) {
                // 签约失败
                JSONObject response = new JSONObject();
                response.put("code", openApiException.getCode());
                response.put("message", openApiException.getMessage());

                callback_err.invokeAndKeepAlive(response);
            }
        });
    }

    /**
     * authSign sends the same plain and signature pair as sign but no user record, and answers
     * through the same two-callback pattern.
     */
    @UniJSMethod(uiThread = true)
    public void authSign(JSONObject options, final UniJSCallback callback_ok, final UniJSCallback callback_err) {
        Activity activity = (Activity)mWXSDKInstance.getContext();
        String plain = options.get("plain").toString();
        String signature = options.get("signature").toString();

        // 实例化支付数据实体
        GatewayPayData data = new GatewayPayData(plain, signature);
        // 调用 openapi授权请求
        YNRCCGatewayGatewayPayApi.getInstance().authSign(activity, data, new GatewayPayApi.PayServiceListener() {
            @Override
            public void onResp(GatewayPayRespData resp) {
                JSONObject response = new JSONObject();
                response.put("code", "0");
                response.put("signature", resp.getSignature());
                response.put("plain", resp.getPlain());

                callback_ok.invoke(response);
            }

            @Override
            public void onFail(OpenApiException openApiException) {
                JSONObject response = new JSONObject();
                response.put("code", openApiException.getCode());
                response.put("message", openApiException.getMessage());

                callback_err.invokeAndKeepAlive(response);
            }
        });
    }

    /**
     * pay differs from sign and authSign in keeping both callbacks alive: success also uses
     * invokeAndKeepAlive, so callback_ok can receive more than one response.
     */
    @UniJSMethod(uiThread = true)
    public void pay(JSONObject options, final UniJSCallback callback_ok, final UniJSCallback callback_err) {
        Activity activity = (Activity)mWXSDKInstance.getContext();
        String plain = options.get("plain").toString();
        String signature = options.get("signature").toString();

        // 实例化支付数据实体
        GatewayPayData data = new GatewayPayData(plain, signature);
        // 调用 openapi支付请求
        YNRCCGatewayGatewayPayApi.getInstance().pay(activity, data, new GatewayPayApi.PayServiceListener() {
            @Override
            public void onResp(GatewayPayRespData resp) {
                JSONObject response = new JSONObject();
                response.put("code", "0");
                response.put("signature", resp.getSignature());
                response.put("plain", resp.getPlain());

                callback_ok.invokeAndKeepAlive(response);
            }

            @Override
            public void onFail(OpenApiException openApiException) {
                JSONObject response = new JSONObject();
                response.put("code", openApiException.getCode());
                response.put("message", openApiException.getMessage());

                callback_err.invokeAndKeepAlive(response);
            }
        });
    }
}
