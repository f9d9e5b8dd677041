/*
 * Connects a host app to remote open services through a single shared instance. config validates
 * its settings, sets up HTTPS and checks it, then fetches a token from GenToken.do and passes it
 * to pynrcb.AuthorityWithOB.do, storing the merchant name and the abilities map that
 * access2Service later reads. access2Service looks up the requested type in that map and, when its
 * state allows, asks for consent to share user data, then either opens MbpActivity directly or
 * first logs in. Logging in takes another token plus pynrcb.AuthorizeLoginWithOB.do, whose
 * encrypted user record is decrypted to update the cached id number. config must succeed before
 * access2Service, since abilities is filled only there, and network results are observed on the
 * Android main thread.
 */
package com.melvitix.ynrcc.openapi.service;

import app.callback.ResultCallback;
import app.request.RequestConfig;
import app.ssl.AgreementCallback;
import app.ssl.ServerResponseUtils;
import app.ssl.SslManager;
import app.utils.codec.CodecUtils;
import app.webview.delegate.PhotoAlbumUtils;

import android.app.Activity;
import android.content.Intent;

import http.GetRequest;
import http.HttpClient;

import cn.jalsavo.vplus.core.util.log.LoggerProxy;

import com.alibaba.fastjson.JSONObject;
import com.melvitix.ynrcc.openapi.R;
import com.melvitix.ynrcc.openapi.activity.MbpActivity;
import com.melvitix.ynrcc.openapi.data.AccessServiceData;
import com.melvitix.ynrcc.openapi.data.ConfigData;
import com.melvitix.ynrcc.openapi.data.UserInfo;
import com.melvitix.ynrcc.openapi.exception.OpenApiException;
import com.melvitix.ynrcc.openapi.utils.StringUtil;
import com.orhanobut.hawk.Hawk;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import lombok.NonNull;

public final class YNRCCOpenServiceApi implements OpenServiceApi {

    /**
     * Id number of the last user logged in by handleLoginResult; access2Service compares the
     * caller's id number with it to skip a repeat login. It starts null, so the first access
     * always logs in, and it is set to empty when a caller passes no id number or clearUserId
     * runs.
     */
    public String userIdNo = null;
    /**
     * Merchant name copied from a successful authority response that carries one; otherwise it
     * keeps its previous value, empty at start.
     */
    public String mchName = "";
    /**
     * Static map from service type to an object with state, abilityName and url, replaced by each
     * successful config; while it is null or empty, validateAbilities rejects every access.
     */
    public static JSONObject abilities;

    private YNRCCOpenServiceApi() {
    }

    /**
     * Returns the one instance held by Holder, which the JVM creates the first time Holder is
     * used.
     */
    public static YNRCCOpenServiceApi getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public String getVersion() {
        return "1.08";
    }

    /**
     * 初始化对接能力，使用功能前必须先调用
     *
     * @param activity   当前Activity
     * @param configData 接入配置数据
     * @param listener   配置结果回调
     */
    @Override
    public void config(@NonNull Activity activity, @NonNull ConfigData configData, @NonNull ConfigListener listener) {

        // Local checks run first, so invalid settings reach listener without any SSL or network
        // work.
        try {
            configData.validateData();
        } catch (OpenApiException e) {
            LoggerProxy.e(e, e.getMessage());
            listener.error(e);
            return;
        }

        // The configurator and HTTPS setup must be in place before the validity check and the
        // requests that follow it.
        SslManager.initConfigurator(activity);
        SslManager.initHttps(activity);

        SslManager.checkSslValidity(activity, new ResultCallback() {

            // 初始化完成后获取令牌
            @Override
            public void onFinish() {

                // The token returned here is sent as _tokenName with the authority request;
                // observeOn keeps every listener call on the main thread.
                HttpClient.get(RequestConfig.pwebBaseUrl + "GenToken.do")
                        .execute(JSONObject.class)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object -> {
                            requestAuthority(configData, listener, object);
                        }, throwable -> {
                            LoggerProxy.e(throwable, throwable.getMessage());
                            listener.error(new OpenApiException(throwable.getMessage(), OpenApiException.ERR.HTTP_ERR_MSG.getCode()));
                        });
            }

            @Override
            public void onError(Throwable throwable) {
                LoggerProxy.e(throwable, throwable.getMessage());
                listener.error(new OpenApiException(throwable.getMessage(), OpenApiException.ERR.HTTP_ERR_MSG.getCode()));
            }

            // Declared to throw Throwable because it runs inside an RxJava Consumer, whose accept
            // may throw.
            private void requestAuthority(ConfigData configData, ConfigListener listener, JSONObject object) throws Throwable {
                if (object != null) {
                    // A failed token response is turned into an error by ServerResponseUtils
                    // instead of sending a request without a token.
                    if (ServerResponseUtils.isSuccess(object)) {
                        GetRequest request = HttpClient.get(RequestConfig.pwebBaseUrl + "pynrcb.AuthorityWithOB.do");
                        request.param.add("data", configData.getData());
                        request.param.add("_tokenName", object.getString("_tokenName"));
                        request.param.add("type", "1");
                        request
                                .execute(JSONObject.class)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(result -> {
                                    handleConfigResult(listener, result);
                                }, throwable -> {
                                    LoggerProxy.e(throwable, throwable.getMessage());
                                    listener.error(new OpenApiException(throwable.getMessage(), OpenApiException.ERR.HTTP_ERR_MSG.getCode()));
                                });
                    } else {
                        OpenApiException e = ServerResponseUtils.parseErrorResponse(object);
                        LoggerProxy.e(e, e.getMessage());
                        listener.error(e);
                    }
                } else {
                    listener.error(new OpenApiException(OpenApiException.ERR.NULL_MSG));
                }
            }

            private void handleConfigResult(ConfigListener listener, JSONObject object) throws Throwable {
                if (object != null) {
                    // A successful response must also carry abilities; without it listener gets
                    // FUN_DATA_NULL_ERR_MSG and success is never called, even though mchName may
                    // already have been updated.
                    if (ServerResponseUtils.isSuccess(object)) {
                        if (object.containsKey("mchName"))
                            mchName = object.getString("mchName");

                        if (object.containsKey("abilities")) {
                            abilities = object.getJSONObject("abilities");
                        } else {
                            OpenApiException e = new OpenApiException(OpenApiException.ERR.FUN_DATA_NULL_ERR_MSG);
                            LoggerProxy.e(e, e.getMessage());
                            listener.error(e);
                            return;
                        }

                        listener.success();
                    } else {
                        OpenApiException exception = ServerResponseUtils.parseErrorResponse(object);
                        LoggerProxy.e(exception, exception.getMessage());
                        listener.error(exception);
                    }
                } else {
                    listener.error(new OpenApiException(OpenApiException.ERR.NULL_MSG));
                }

            }
        });

    }

    /**
     * 使用农商行功能
     *
     * @param activity          当前Activity
     * @param accessServiceData 访问参数
     * @param listener          访问结果回调
     */
    @Override
    public void access2Service(Activity activity, AccessServiceData accessServiceData, @NonNull Access2ServiceListener listener) {

        // type is read before validate runs, so a null accessServiceData ends in a
        // NullPointerException here rather than a listener error.
        String type = accessServiceData.getType();
        try {
            accessServiceData.validate();
            validateAbilities(type);
        } catch (OpenApiException e) {
            LoggerProxy.e(e, e.getMessage());
            listener.error(e);
            return;
        }

        // validateAbilities has already made sure type is a key of abilities; fastjson's
        // getIntValue gives 0 when state is absent, so such an entry counts as usable.
        int state = abilities.getJSONObject(type).getIntValue("state");

        // State 0 continues to consent and login, 1 means temporarily unavailable, and any other
        // value is reported as an unknown status.
        switch (state) {
            // 可以正常使用
            case 0:
                String abilityName = abilities.getJSONObject(type).getString("abilityName");
                String url = abilities.getJSONObject(type).getString("url");
                // The name and url extras tell MbpActivity what to show; the same intent is
                // launched either at once or after a login.
                Intent intent = new Intent(activity, MbpActivity.class);
                intent.putExtra("name", abilityName);
                intent.putExtra("url", url);
                // The stored flag is read through Hawk, so the consent dialog keeps appearing only
                // until the user agrees once; later calls go straight to the id check.
                if (!Hawk.get("HAWK_KEY_IS_AUTH_PAY", false)) {
                    // Refusal passes the dialog's exception to listener and ends the flow;
                    // agreement stores the flag and runs the same id check as the branch below.
                    PhotoAlbumUtils.showAgreementDialog(activity, activity.getResources().getString(R.string.mbp_auth_message), "姓名、证件号码、卡号、手机号码", new AgreementCallback() {
                        @Override
                        public void onRefuse(OpenApiException openApiException) {
                            listener.error(openApiException);
                        }

                        @Override
                        public void onAgree() {
                            Hawk.put("HAWK_KEY_IS_AUTH_PAY", true);
                            // An empty id number clears the cache and forces a login; a number
                            // equal to userIdNo reuses the earlier login and opens the page at
                            // once; any other number logs in again. For example, after a login
                            // whose decrypted idNo is "X", a call with "X" skips the network,
                            // while "Y" calls authLogin. listener is not called on success; the
                            // opened page is the only result.
                            if (StringUtil.isEmpty(accessServiceData.getIdNo())) {
                                userIdNo = "";
                                authLogin(activity, intent, accessServiceData, listener);
                            } else {
                                if (accessServiceData.getIdNo().equals(userIdNo)) {
                                    activity.startActivity(intent);
                                } else {
                                    authLogin(activity, intent, accessServiceData, listener);
                                }
                            }
                        }
                    });
                } else {
                    // Same id check as in onAgree, for callers whose consent is already stored.
                    if (StringUtil.isEmpty(accessServiceData.getIdNo())) {
                        userIdNo = "";
                        authLogin(activity, intent, accessServiceData, listener);
                    } else {
                        if (accessServiceData.getIdNo().equals(userIdNo)) {
                            activity.startActivity(intent);
                        } else {
                            authLogin(activity, intent, accessServiceData, listener);
                        }
                    }
                }
                break;
            // 暂不可用
            case 1:
                listener.error(new OpenApiException(OpenApiException.ERR.FUN_CAN_NOT_USE));
                break;
            default:
                listener.error(new OpenApiException(OpenApiException.ERR.FUN_ERR_STATUS_MAG));
        }

    }

    /**
     * Runs the same two-step token flow as config, but for login: GenToken.do first, then
     * authorizeWithToken with the returned token.
     */
    private void authLogin(Activity activity, Intent intent, AccessServiceData accessServiceData, Access2ServiceListener listener) {
        Objects.requireNonNull(listener, "listener is marked non-null but is null");

        HttpClient.get(RequestConfig.pwebBaseUrl + "GenToken.do")
                .execute(JSONObject.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object -> {
                    authorizeWithToken(accessServiceData, activity, intent, listener, object);
                }, throwable -> {
                    LoggerProxy.e(throwable, throwable.getMessage());
                    listener.error(new OpenApiException(throwable.getMessage(), OpenApiException.ERR.HTTP_ERR_MSG.getCode()));
                });
    }

    /**
     * Sends the access data with the new token; the loading indicator shows from subscription
     * until the request ends, whether it succeeds or fails.
     */
    private void authorizeWithToken(AccessServiceData accessServiceData, Activity activity, Intent intent, Access2ServiceListener listener, JSONObject object) throws Throwable {
        if (object != null) {
            if (ServerResponseUtils.isSuccess(object)) {
                GetRequest request = HttpClient.get(RequestConfig.pwebBaseUrl + "pynrcb.AuthorizeLoginWithOB.do");
                request.param.add("data", accessServiceData.getData());
                request.param.add("_tokenName", object.getString("_tokenName"));
                request.param.add("type", "1");
                request
                        .execute(JSONObject.class)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> {
                            PhotoAlbumUtils.showLoading(activity);
                        })
                        .doFinally(PhotoAlbumUtils::hideLoading)
                        .subscribe(result -> {
                            handleLoginResult(activity, intent, listener, result);
                        }, throwable -> {
                            LoggerProxy.e(throwable, throwable.getMessage());
                            listener.error(
                                    new OpenApiException(throwable.getMessage(), OpenApiException.ERR.HTTP_ERR_MSG.getCode()));
                        });
            } else {
                listener.error(
                        ServerResponseUtils.parseErrorResponse(object));
            }
        } else {
            listener.error(
                    new OpenApiException(OpenApiException.ERR.NULL_MSG));
        }
    }

    private void handleLoginResult(Activity activity, Intent intent, Access2ServiceListener listener, JSONObject result) throws Throwable {
        String user;
        if (result != null) {
            if (ServerResponseUtils.isSuccess(result)) {
                // The page is started before decryption, so it is already open even if the steps
                // below throw and leave userIdNo unchanged.
                if (result.containsKey("user")) {
                    user = result.getString("user");
                    activity.startActivity(intent);
                    String str_user = activity.getResources().getString(R.string.mbp_str_user);
                    // The triple-DES key is the mbp_str_user resource string followed by a fixed
                    // suffix; DESedeKeySpec takes its first 24 UTF-8 bytes and throws if there are
                    // fewer.
                    String userKey = new StringBuffer().append(str_user).append("KEY_PLACEHOLDER_1").toString();
                    // user is decoded by CodecUtils into cipher bytes, which are decrypted with
                    // DESede in ECB mode with PKCS5 padding and then read as JSON text.
                    byte[] inBytes = CodecUtils.decode(user);
                    DESedeKeySpec dks = new DESedeKeySpec(userKey.getBytes("UTF-8"));
                    SecretKey securekey = SecretKeyFactory.getInstance("DESede").generateSecret(dks);
                    //解密
                    Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, securekey);
                    byte[] out = cipher.doFinal(inBytes);
                    String jsonOut = new String(out);
                    // The decrypted idNo becomes the value later access2Service calls compare
                    // against, and the whole JSON is kept in UserInfo.
                    userIdNo = JSONObject.parseObject(jsonOut).getString("idNo");
                    UserInfo.getInstance().setUser(jsonOut);
                } else {
                    listener.error(new OpenApiException(OpenApiException.ERR.NULL_USER_ERR_MSG));
                }
            } else {
                listener.error(ServerResponseUtils.parseErrorResponse(result));
            }
        } else {
            listener.error(new OpenApiException(OpenApiException.ERR.NULL_MSG));
        }
    }

    /**
     * Checks run in order: type present, abilities loaded and non-empty, type among its keys; the
     * first failing check decides the error code.
     */
    private void validateAbilities(String funcType) throws OpenApiException {
        if (StringUtil.isEmpty(funcType))
            throw new OpenApiException(OpenApiException.ERR.ASD_TYPE_EMPTY);
        if (null == abilities || abilities.isEmpty())
            throw new OpenApiException(OpenApiException.ERR.FUN_DATA_NULL_ERR_MSG);
        if (!abilities.containsKey(funcType))
            throw new OpenApiException(OpenApiException.ERR.NOT_HAVE_ABILITY);
    }

    /**
     * Makes the next access2Service call log in again, because a caller's non-empty id number can
     * never equal an empty userIdNo.
     */
    public void clearUserId() {
        this.userIdNo = "";
    }

    public static class Holder {
        public static YNRCCOpenServiceApi INSTANCE = new YNRCCOpenServiceApi();
    }
}
