/*
 * Removes every cookie from the shared WebView CookieManager, then flushes so the removal also
 * reaches persistent storage.
 */
package cn.jalsavo.vplus.core.webview.util;

import android.webkit.CookieManager;

public final class WebViewUtil {

    private WebViewUtil() {
    }

    /**
     * 清除所有WebView的cookie（含会话cookie）并写入存储
     */
    public static void clearWebViewCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }
}
