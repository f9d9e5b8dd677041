/*
 * Runs a named global JS function in a WebView with one optional string argument, always calling
 * evaluateJavascript on the main thread.
 */
package cn.jalsavo.vplus.core.webview.jsbridgehandler;

import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;

/**
 * 原生调用H5函数
 */
public final class JsBridgeCommHandler {

    private JsBridgeCommHandler() {
    }

    /**
     * 在主线程中执行 function(data)，data 以JS字符串传入，为null时不带参数调用
     *
     * @param webView  页面所在的WebView，为null时不调用
     * @param function H5的全局函数名，为空时不调用
     * @param data     传给函数的字符串
     */
    public static void callJs(WebView webView, String function, String data) {
        if (webView == null || TextUtils.isEmpty(function)) {
            return;
        }
        // The data is JSON-encoded so it arrives as a quoted, escaped JS string literal. For
        // example, function cb with data abc gives cb("abc"), and null data gives cb().
        final String script = function + "(" + (data == null ? "" : JSON.toJSONString(data)) + ")";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.evaluateJavascript(script, null);
        } else {
            // Off the main thread, the script is posted to the WebView's own queue instead.
            webView.post(() -> webView.evaluateJavascript(script, null));
        }
    }
}
