/*
 * Holds process-wide request settings in static fields: base URLs, a shared OkHttpClient built at
 * class load, and lazily filled maps for client headers, base parameters and request headers.
 * resolveUrl maps business paths onto openBaseUrl. buildHeaders merges base parameters, fixed
 * flags and abbreviated copies of client-header values into the shared requestHeaders map, filling
 * it in place. initClientHeaders fills clientHeaders once behind a ready flag and starts a
 * permission request.
 */
package app.request;

import app.permission.PermissionRequester;
import app.ssl.SslManager;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import cn.jalsavo.vplus.core.ui.dialog.DialogUtil;
import cn.jalsavo.vplus.core.util.log.LoggerProxy;

import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.melvitix.ynrcc.openapi.R;
import com.melvitix.ynrcc.openapi.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * 功能:网络请求配置接口
 */

public class RequestConfig {

    /**
     * PWEB分支请求路径
     */
    public static String pwebBaseUrl = "https://bank.example/pweb/";

    /**
     * OPEN分支请求路径
     */
    public static String openBaseUrl = "https://bank.example/openbank/";


    /**
     * 请求client.
     */
    public static OkHttpClient httpClient = SslManager.createOkHttpClient();

    /**
     * 客户端头.
     */
    public static final Map<String, String> clientHeaders = new HashMap<>();

    /**
     * Set once clientHeaders is filled. It is cleared on failure or on permission denial, so the
     * next call refills the map and asks for permission again.
     */
    public static boolean clientHeadersReady = false;

    /**
     * 基础参数.
     */
    public static final Map<String, String> baseParams = new HashMap<>();

    /**
     * Set after the first getBaseParams call; the values never change afterwards.
     */
    public static boolean baseParamsReady = false;

    /**
     * 请求头.
     */
    public static final Map<String, String> requestHeaders = new HashMap<>();

    /**
     * 生成请求完整路径.
     *
     * @param url 业务码url
     */
    public static String resolveUrl(String url) {
        // Null or empty input yields openBaseUrl itself.
        if (StringUtil.isEmpty(url)) {
            return openBaseUrl;
        }
        // Also matches https, so any absolute URL is returned unchanged.
        if (url.startsWith("http")) {
            return url;
        }
        // One leading slash is dropped to avoid a double slash: "/acct/list" becomes openBaseUrl +
        // "acct/list".
        if (url.startsWith("/")) {
            url = url.substring(1);
        }

        return openBaseUrl.concat(url);
    }

    /**
     * 构建请求头
     */
    public static Map<String, String> buildHeaders(Activity activity) {
        // An alias, not a copy: every call writes into and returns the same static map, so earlier
        // entries stay and all callers share it.
        Map<String, String> headers = requestHeaders;

        headers.putAll(getBaseParams());

        headers.put("mode", "client");
        headers.put("lt", "B");


        Map<String, String> map = initClientHeaders(activity);

        if (map != null) {
            // The short keys copy client-header values, e.g. cs gets "1.08" and d gets "ANDROID".
            headers.put("d", map.get("BSMobileDevice"));

            headers.put("sv", map.get("BSMobileSystemVersion"));

            headers.put("b", map.get("BSMobileIsBroken"));

            headers.put("cs", map.get("BSMobileClientVer"));

            headers.put("m", map.get("BSMobileManufacturerInfo"));
        } else {
            ToastUtils.showShort("请检查应用所需授权是否赋予？");
        }
        return headers;
    }

    /**
     * 获得客户端请求头信息.
     */
    public static synchronized Map<String, String> initClientHeaders(Activity activity) {
        // Synchronized so that concurrent first calls fill the map only once.
        if (!clientHeadersReady) {
            try {
                // 更新基础消息头
                clientHeaders.put("channel", "O");

                clientHeaders.put("Accept", "*/*");

                // 终端类型
                clientHeaders.put("BSMobileDevice", "ANDROID");

                // 客户端应用标示
                clientHeaders.put("BSMobileClientApp", "MOBILEBANK");

                // 客户端版本
                clientHeaders.put("BSMobileClientVer", "1.08");

                // Rooted status is stored as the text "true" or "false".
                clientHeaders.put("BSMobileIsBroken", String.valueOf(DeviceUtils.isDeviceRooted()));

                // 终端版本
                clientHeaders.put("BSMobileSystemVersion", String.valueOf(DeviceUtils.getSDKVersionName()));

                // 终端制造商/机型
                clientHeaders.put("BSMobileManufacturerInfo", DeviceUtils.getManufacturer() + "/" + DeviceUtils.getModel());

                // The activity must be a FragmentActivity; otherwise the cast throws, the catch
                // leaves the flag false, and the partly filled map is returned.
                PermissionRequester.requestPermissions((FragmentActivity) activity, new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onPermissionDenied() {
                        clientHeadersReady = false;
                        DialogUtil.dialog(
                                activity,
                                activity.getResources().getString(R.string.mbp_prompt),
                                "未能获取到设备唯一标识，会导致一些核心功能不能正常使用，请到系统->设置->权限管理中开启所需权限",
                                DialogInterface::cancel
                        );
                    }
                });
                // Set as soon as the permission request is started, before the user answers; a
                // later denial sets it back to false.
                clientHeadersReady = true;

            } catch (Exception e) {
                clientHeadersReady = false;
                LoggerProxy.e(e, "初始化 通用请求头出错！");
            }
        }

        return clientHeaders;
    }

    /**
     * 请求基础参数.
     */
    public static Map<String, String> getBaseParams() {
        if (!baseParamsReady) {
            baseParams.put("BankId", "9999");
            baseParams.put("LoginType", "B");
            baseParams.put("_locale", "zh_CN");
            baseParamsReady = true;
        }
        return baseParams;
    }
}
