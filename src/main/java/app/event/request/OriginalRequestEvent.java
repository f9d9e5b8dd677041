/*
 * Lets a web page send HTTP requests through native code. For sendOriginalRequest, doAction checks
 * transcode and listener, then sendRequest builds a JSON POST or a GET, starts it asynchronously
 * and answers success at once. The real outcome reaches the page later through safetyCallH5 on the
 * listener, Base64-encoded. Session-invalid return codes, empty responses and errors without a
 * usable message instead show a dialog. Its confirm handler clears the stored user id and runs the
 * constructor's actionCallback. The GET and POST handlers mirror each other, so a change to one
 * path usually belongs in both.
 */
package app.event.request;

import app.callback.ActionCallback;
import app.event.EventResponse;
import app.request.RequestConfig;

import http.GetRequest;
import http.HttpClient;
import http.PostRequest;

import cn.jalsavo.vplus.core.ui.dialog.DialogUtil;
import cn.jalsavo.vplus.core.util.base64.Base64Util;
import cn.jalsavo.vplus.core.util.network.HttpAdjectiveUtil;
import cn.jalsavo.vplus.core.webview.event.BaseEvent;
import cn.jalsavo.vplus.core.webview.event.model.EventParams;
import cn.jalsavo.vplus.core.webview.event.model.EventResData;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.exception.JSBridgeException;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.StringUtils;
import com.melvitix.ynrcc.openapi.service.YNRCCOpenServiceApi;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.WeakHashMap;

import kotlin.Unit;

import rxhttp.wrapper.param.Param;

public class OriginalRequestEvent extends BaseEvent {
    /**
     * Run after any session or error dialog is confirmed, right after the user id is cleared; it
     * is called without a null check.
     */
    public final ActionCallback actionCallback;

    public OriginalRequestEvent(ActionCallback actionCallback) {
        this.actionCallback = actionCallback;
    }

    @Override
    public EventResData doAction(EventParams eventParams) throws JSBridgeException {

        EventResData resData = null;

        String action = eventParams.getAction();
        String listener = eventParams.getListener();
        JSONObject paramJson = eventParams.getParams();

        // These are read before the action switch, so the checks below apply to every action this
        // class is given.
        String transcode = paramJson.getString("transcode");
        String contentType = paramJson.getString("Content-Type");
        JSONObject axiosOptions = paramJson.getJSONObject("axiosOptions");


        if (StringUtils.isEmpty(transcode)) {
            String message = "调用发送原生代理请求，没有传递交易码错误";
            // The message is Base64-encoded before throwing, while the error code stays plain
            // text.
            throw new JSBridgeException(Base64Util.base64EncodeToStr(message),
                    "on_js_call_interceptor_transcode_is_empty");
        }
        // Without a listener name there would be nowhere to deliver the asynchronous result.
        if (StringUtils.isEmpty(listener)) {
            String message = "调用发送原生代理请求，没有传递监听函数名称错误";
            throw new JSBridgeException(Base64Util.base64EncodeToStr(message),
                    "on_js_call_interceptor_listener_is_empty");
        }

        switch (action) {
            case "sendOriginalRequest":

                resData = sendRequest(paramJson, transcode, listener, contentType, axiosOptions);
                break;
        }

        return resData;
    }

    @Override
    public String[] getSupportActions() {
        return new String[]{
                "sendOriginalRequest"
        };
    }


    /**
     * 按Content-Type以json或普通参数方式发送代理请求，结果回调给H5
     */
    public final EventResData sendRequest(JSONObject paramJson, String transCode, String listener, String contentType, JSONObject axiosOptions) {
        JSONObject params = paramJson.getJSONObject("params");
        // A full http or https transcode is used as is; otherwise it is appended to pwebBaseUrl
        // without trimming a leading slash, e.g. "acct/query" becomes pwebBaseUrl + "acct/query".
        String url = HttpAdjectiveUtil.isHttpOrHttpsUrl(transCode) ? transCode : RequestConfig.pwebBaseUrl + transCode;
        // Only the exact string application/json selects POST; null, any other type, or
        // "application/json;charset=UTF-8" all go out as GET.
        if ("application/json".equals(contentType)) {
            PostRequest postRequest = new PostRequest(Param.postJson(HttpClient.formatUrl(url)));
            if (HttpAdjectiveUtil.isHttpOrHttpsUrl(transCode)) {
                // Absolute URLs turn off the HTTP library's global parameter assembly, so only
                // relative pweb requests receive those common additions.
                postRequest.param.setAssemblyEnabled(false);
            }
            postRequest.param.addAll(params);

            // 设置headers
            if (axiosOptions != null && axiosOptions.getJSONObject("headers") != null) {
                WeakHashMap<String, String> headerMap = toHeaderMap(axiosOptions.getJSONObject("headers"));
                postRequest.param.addAllHeader(headerMap);
            }

            // Results are observed on the main thread because the handlers show dialogs and call
            // into the page.
            postRequest
                    .execute(JSONObject.class)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            response -> handlePostResponse(listener, response),
                            throwable -> handlePostError(listener, throwable)
                    );
        } else {
            GetRequest getRequest = HttpClient.get(url);
            if (HttpAdjectiveUtil.isHttpOrHttpsUrl(transCode)) {
                getRequest.param.setAssemblyEnabled(false);
            }
            getRequest.addParams(params);


            // 设置headers
            if (axiosOptions != null && axiosOptions.getJSONObject("headers") != null) {
                WeakHashMap<String, String> headerMap = toHeaderMap(axiosOptions.getJSONObject("headers"));
                getRequest.param.addAllHeader(headerMap);
            }

            getRequest
                    .execute(JSONObject.class)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            response -> handleGetResponse(listener, response),
                            throwable -> handleGetError(listener, throwable)
                    );

        }
        // Returned before the network call finishes; success here only means the request was
        // started.
        return EventResponse.success();
    }

    /**
     * Three return codes count as a lost session. The forced-logout code gets a message about
     * being signed out by another device, and the other two get the generic login-timeout message.
     * Any other response is passed to the page as Base64 of its JSON text.
     */
    private void handleGetResponse(String listener, JSONObject response) throws Throwable {
        final String message = "授权登录超时，请重新返回功能页面进行操作";
        if (response != null) {
            String returnCode = response.getString("ReturnCode");
            // 登录失效类返回码，提示后重新登录
            if ("role.invalid_user".equals(returnCode) ||
                    "validation.user.force.logout.exception".equals(returnCode) ||
                    "validation.bb.user.valid".equals(returnCode)
            ) {
                String loginMessage = "validation.user.force.logout.exception".equals(returnCode) ?
                        "你当前授权登录已经被其他设备踢出，请重新返回功能页面操作" :
                        message;
                DialogUtil.showMaterialDialog(getDelegate().getActivity(),
                        loginMessage,
                        false,
                        this::onGetSessionInvalidConfirmed,
                        null
                );
            } else {
                // 调用回调函数
                safetyCallH5(listener, Base64Util.base64EncodeToStr(response.toJSONString()));
            }
        } else {
            // A null response is treated like a lost session and shows the timeout message.
            DialogUtil.showMaterialDialog(
                    getDelegate().getActivity(),
                    message,
                    false,
                    this::onGetEmptyAnswerConfirmed,
                    null
            );
        }
    }

    /**
     * Returns kotlin Unit so that the method reference fits the Kotlin function type taken by the
     * dialog utility.
     */
    private Unit onGetEmptyAnswerConfirmed(MaterialDialog materialDialog) {
        YNRCCOpenServiceApi.getInstance().clearUserId();
        actionCallback.run();
        return Unit.INSTANCE;
    }

    private Unit onGetSessionInvalidConfirmed(MaterialDialog materialDialog) {
        YNRCCOpenServiceApi.getInstance().clearUserId();
        actionCallback.run();
        return Unit.INSTANCE;
    }

    /**
     * Same flow as handleGetResponse, except that its dialogs use the POST confirm handlers.
     */
    private void handlePostResponse(String listener, JSONObject response) throws Throwable {
        final String message = "授权登录超时，请重新返回功能页面进行操作";
        if (response != null) {
            String returnCode = response.getString("ReturnCode");
            // 登录失效类返回码，提示后重新登录
            if ("role.invalid_user".equals(returnCode) ||
                    "validation.user.force.logout.exception".equals(returnCode) ||
                    "validation.bb.user.valid".equals(returnCode)
            ) {
                String loginMessage = "validation.user.force.logout.exception".equals(returnCode) ?
                        "你当前授权登录已经被其他设备踢出，请重新返回功能页面操作" :
                        message;
                DialogUtil.showMaterialDialog(getDelegate().getActivity(),
                        loginMessage,
                        false,
                        this::onPostSessionInvalidConfirmed,
                        null
                );
            } else {
                // 调用回调函数
                safetyCallH5(listener, Base64Util.base64EncodeToStr(response.toJSONString()));
            }
        } else {
            DialogUtil.showMaterialDialog(
                    getDelegate().getActivity(),
                    message,
                    false,
                    this::onPostEmptyAnswerConfirmed,
                    null
            );
        }
    }

    private Unit onPostEmptyAnswerConfirmed(MaterialDialog materialDialog) {
        YNRCCOpenServiceApi.getInstance().clearUserId();
        actionCallback.run();
        return Unit.INSTANCE;
    }


    private Unit onPostSessionInvalidConfirmed(MaterialDialog materialDialog) {
        YNRCCOpenServiceApi.getInstance().clearUserId();
        actionCallback.run();
        return Unit.INSTANCE;
    }

    private Unit onGetErrorConfirmed(MaterialDialog materialDialog) {
        YNRCCOpenServiceApi.getInstance().clearUserId();
        actionCallback.run();
        return Unit.INSTANCE;
    }

    /**
     * An error with a non-empty message that is not a NullPointerException goes back to the page;
     * anything else is handled like a lost session. The message is Base64-encoded into
     * ReturnMessage, then the whole JSON is Base64-encoded again. For example, "timeout" becomes
     * base64 of
     * {"ReturnMessage":base64("timeout"),"ReturnCode":"send_original_request_post_req_error"}. The
     * GET path uses this same code string.
     */
    private void handleGetError(String listener, Throwable throwable) throws Throwable {
        final String message = "授权登录超时，请重新返回功能页面进行操作";
        if (throwable != null && !StringUtils.isEmpty(throwable.getMessage())
                && !(throwable instanceof NullPointerException)) {
            safetyCallH5(listener, Base64Util.base64EncodeToStr(
                    EventResponse.of(
                            "send_original_request_post_req_error",
                            Base64Util.base64EncodeToStr(throwable.getMessage())).toJson()));
        } else {
            DialogUtil.showMaterialDialog(
                    getDelegate().getActivity(),
                    message,
                    false,
                    this::onGetErrorConfirmed,
                    null
            );
        }
    }

    /**
     * Same rule as handleGetError, with onPostErrorConfirmed as the dialog handler.
     */
    private void handlePostError(String listener, Throwable throwable) throws Throwable {
        final String message = "授权登录超时，请重新返回功能页面进行操作";
        if (throwable != null && !StringUtils.isEmpty(throwable.getMessage())
                && !(throwable instanceof NullPointerException)) {
            safetyCallH5(listener, Base64Util.base64EncodeToStr(
                    EventResponse.of(
                            "send_original_request_post_req_error",
                            Base64Util.base64EncodeToStr(throwable.getMessage())).toJson()));
        } else {
            DialogUtil.showMaterialDialog(
                    getDelegate().getActivity(),
                    message,
                    false,
                    this::onPostErrorConfirmed,
                    null
            );
        }
    }

    private Unit onPostErrorConfirmed(MaterialDialog materialDialog) {
        YNRCCOpenServiceApi.getInstance().clearUserId();
        actionCallback.run();
        return Unit.INSTANCE;
    }

    /**
     * Copies each header with getString, so non-string JSON values arrive in their string form,
     * e.g. 1 becomes "1".
     */
    public final WeakHashMap<String, String> toHeaderMap(JSONObject jsonObject) {
        WeakHashMap<String, String> headersMap = new WeakHashMap<>();
        for (String key : jsonObject.keySet()) {
            headersMap.put(key, jsonObject.getString(key));
        }
        return headersMap;
    }
}
