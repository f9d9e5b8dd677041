/*
 * Builds and configures a WebView page from fragment arguments plus values set through chained
 * setters, then loads its URL once the base delegate reports the WebView ready. Arguments from
 * newInstance carry the URL and the cache, swipe-back and zoom switches, while listeners, the
 * JavaScript interface, URL parameters and headers come from setters. Every load, whether started
 * by loadUrl or by a link inside the page, passes through isAllowedUrl. loadUrl also adds the URL
 * parameters and headers. The inner client forwards page start, finish and error events to the
 * page load listener.
 */
package cn.jalsavo.vplus.core.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jalsavo.vplus.core.app.ConfigKeys;
import cn.jalsavo.vplus.core.app.ViewPlus;
import cn.jalsavo.vplus.core.delegates.AbstractViewPlusDelegate;
import cn.jalsavo.vplus.core.util.log.LoggerProxy;
import cn.jalsavo.vplus.core.webview.chromeclient.WebChromeClientImpl;
import cn.jalsavo.vplus.core.webview.event.IEventManager;

import java.util.Map;

/**
 * 创建并配置WebView的页面：JS、UA、JS接口、页面加载/生命周期/控制台/滚动/长按监听，
 * 加载页面时带上URL参数与请求头，可限定只加载白名单中的主机
 */
public class WebViewDelegateImpl extends AbstractWebViewDelegate {

    /**
     * Argument keys: onCreate reads the URL and the swipe-back switch, and initWebView reads the
     * cache and zoom switches.
     */
    private static final String ARG_URL = "arg_url";
    private static final String ARG_OPEN_CACHE = "arg_open_cache";
    private static final String ARG_SWIPE_BACK_ENABLE = "arg_swipe_back_enable";
    private static final String ARG_SUPPORT_ZOOM = "arg_support_zoom";

    /**
     * Latest URL passed to loadUrl, and the one reload falls back to when the WebView has no URL
     * yet.
     */
    private String mUrl;
    /**
     * Query parameters added to every URL that loadUrl loads; a name already present in the URL
     * keeps its own value.
     */
    private Map<String, String> mUrlParams;
    /**
     * Request headers sent by loadUrl, and by reload, whenever the map is non-empty.
     */
    private Map<String, String> mHeaderParams;
    private Object mJavascriptInterface;
    private String mJavascriptInterfaceName;
    private IPageLoadListener mPageLoadListener;
    private IWebViewConsoleMessage mWebViewConsoleMessage;
    private OnScrollChangeListener mOnScrollChangeListener;
    private WebViewLongClickHandlerDelegate.OnChooseImageListener mOnChooseImageListener;
    /**
     * When true, isAllowedUrl lets every URL through, whatever the configured host list holds.
     */
    private boolean mIgnoreWhiteURL = false;

    /**
     * @param url              要加载的页面
     * @param openCache        是否使用缓存（否则每次从网络加载）
     * @param swipeBackEnable  是否可滑动返回
     * @param supportZoom      是否可缩放
     */
    public static WebViewDelegateImpl newInstance(String url, boolean openCache, boolean swipeBackEnable, boolean supportZoom) {
        // Settings travel in the arguments Bundle, so onCreate and initWebView read them back
        // through requireArguments.
        final WebViewDelegateImpl delegate = new WebViewDelegateImpl();
        final Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putBoolean(ARG_OPEN_CACHE, openCache);
        args.putBoolean(ARG_SWIPE_BACK_ENABLE, swipeBackEnable);
        args.putBoolean(ARG_SUPPORT_ZOOM, supportZoom);
        delegate.setArguments(args);
        return delegate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = requireArguments();
        mUrl = args.getString(ARG_URL);
        setSwipeBackEnable(args.getBoolean(ARG_SWIPE_BACK_ENABLE));
    }

    public WebViewDelegateImpl setPageLoadListener(IPageLoadListener listener) {
        this.mPageLoadListener = listener;
        return this;
    }

    /**
     * Attaches the manager's current events to this page right away. With StandAloneEventManager,
     * events added after this call are not attached, so register them before calling it.
     */
    public WebViewDelegateImpl setEventManager(IEventManager eventManager) {
        this.mEventManager = eventManager;
        eventManager.attach(this);
        return this;
    }

    @Override
    public WebViewDelegateImpl setWrapperDelegate(AbstractWebViewWrapperCommUIDelegate wrapperDelegate) {
        super.setWrapperDelegate(wrapperDelegate);
        return this;
    }

    @Override
    public WebViewDelegateImpl setTopDelegate(AbstractViewPlusDelegate topDelegate) {
        super.setTopDelegate(topDelegate);
        return this;
    }

    public WebViewDelegateImpl setUrlParams(Map<String, String> urlParams) {
        this.mUrlParams = urlParams;
        return this;
    }

    public WebViewDelegateImpl setHeaderParams(Map<String, String> headerParams) {
        this.mHeaderParams = headerParams;
        return this;
    }

    /**
     * @param object 带 @JavascriptInterface 方法的对象
     * @param name   H5中访问它的全局名
     */
    public WebViewDelegateImpl setJavascriptInterface(Object object, String name) {
        this.mJavascriptInterface = object;
        this.mJavascriptInterfaceName = name;
        return this;
    }

    public WebViewDelegateImpl setLifeCycleListener(ILifeCycleListener listener) {
        this.mLifeCycleListener = listener;
        return this;
    }

    public WebViewDelegateImpl setWebViewConsoleMessage(IWebViewConsoleMessage consoleMessage) {
        this.mWebViewConsoleMessage = consoleMessage;
        return this;
    }

    public WebViewDelegateImpl setOnScrollChangeListener(OnScrollChangeListener listener) {
        this.mOnScrollChangeListener = listener;
        return this;
    }

    public WebViewDelegateImpl setOnChooseImageListener(WebViewLongClickHandlerDelegate.OnChooseImageListener listener) {
        this.mOnChooseImageListener = listener;
        return this;
    }

    /**
     * @param ignoreWhiteURL true时不按主机白名单（ALLOW_ACCESS_URL_HOSTS）限制加载
     */
    public WebViewDelegateImpl setIgnoreWhiteURL(boolean ignoreWhiteURL) {
        this.mIgnoreWhiteURL = ignoreWhiteURL;
        return this;
    }

    public String getUrl() {
        return mUrl;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected WebView initWebView() {
        // The JavaScript interface, console, scroll and long-click values are read only here,
        // while the WebView is built, so setting them afterwards does not reach this WebView.
        final Bundle args = requireArguments();
        final WebView webView = new WebView(requireActivity());
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(args.getBoolean(ARG_SUPPORT_ZOOM));
        settings.setBuiltInZoomControls(args.getBoolean(ARG_SUPPORT_ZOOM));
        // With cache on, the normal cache rules apply; with cache off, the cache is bypassed and
        // pages always come from the network.
        settings.setCacheMode(args.getBoolean(ARG_OPEN_CACHE) ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
        final String userAgent = ViewPlus.getConfiguration(ConfigKeys.WEB_USER_AGENT);
        if (!TextUtils.isEmpty(userAgent)) {
            // The configured text is appended to the platform's default user agent after a space,
            // so the default stays in front; for example, a configured "VPlus" makes the string
            // end with " VPlus".
            settings.setUserAgentString(settings.getUserAgentString() + " " + userAgent);
        }
        if (mJavascriptInterface != null) {
            // The object becomes a global in the page's script under mJavascriptInterfaceName.
            webView.addJavascriptInterface(mJavascriptInterface, mJavascriptInterfaceName);
        }
        webView.setWebViewClient(new WebViewClientImpl());
        webView.setWebChromeClient(new WebChromeClientImpl(mWebViewConsoleMessage));
        // View.setOnScrollChangeListener exists only from API 23, so older devices get no scroll
        // callbacks.
        if (mOnScrollChangeListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) ->
                    mOnScrollChangeListener.onScrollChange((WebView) v, scrollX, scrollY, oldScrollX, oldScrollY));
        }
        if (mOnChooseImageListener != null) {
            // Set only when an image listener exists; without one, long presses keep the WebView's
            // default handling.
            webView.setOnLongClickListener(new WebViewLongClickHandlerDelegate(mOnChooseImageListener));
        }
        return webView;
    }

    @Override
    protected void onWebViewReady(WebView webView) {
        // First load of the URL taken from the arguments.
        loadUrl(mUrl);
    }

    /**
     * 加载页面：URL加上URL参数（URL中已有的参数不覆盖），带上请求头
     */
    public void loadUrl(String url) {
        // Does nothing when there is no WebView or the URL is empty; mUrl changes only after this
        // check.
        final WebView webView = getWebViewOrNull();
        if (webView == null || TextUtils.isEmpty(url)) {
            return;
        }
        // Recorded before the host check, so getUrl and reload refer to this URL even when the
        // load is refused.
        mUrl = url;
        if (!isAllowedUrl(url)) {
            LoggerProxy.w("不在白名单中的地址不加载 %s", url);
            return;
        }
        final String fullUrl = appendUrlParams(url, mUrlParams);
        // Headers are sent only when there are some; an empty or null map uses the plain overload.
        if (mHeaderParams != null && !mHeaderParams.isEmpty()) {
            webView.loadUrl(fullUrl, mHeaderParams);
        } else {
            webView.loadUrl(fullUrl);
        }
    }

    /**
     * 重新加载当前页面（带请求头）
     */
    public void reload() {
        final WebView webView = getWebViewOrNull();
        if (webView == null) {
            return;
        }
        // Three cases. With no page URL yet, mUrl goes through a full loadUrl, with parameters and
        // the host check. With headers, the current URL, which already carries the parameters, is
        // loaded again so the headers are resent. Otherwise the page does a plain reload.
        final String current = webView.getUrl();
        if (TextUtils.isEmpty(current)) {
            loadUrl(mUrl);
        } else if (mHeaderParams != null && !mHeaderParams.isEmpty()) {
            webView.loadUrl(current, mHeaderParams);
        } else {
            webView.reload();
        }
    }

    private static String appendUrlParams(String url, Map<String, String> urlParams) {
        if (urlParams == null || urlParams.isEmpty()) {
            return url;
        }
        final Uri uri = Uri.parse(url);
        final Uri.Builder builder = uri.buildUpon();
        for (Map.Entry<String, String> param : urlParams.entrySet()) {
            if (param.getKey() != null && param.getValue() != null && uri.getQueryParameter(param.getKey()) == null) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        return builder.build().toString();
    }

    /**
     * 白名单为空或忽略白名单时不限制；否则http(s)地址的主机须在白名单中
     */
    private boolean isAllowedUrl(String url) {
        // Every URL is allowed when ignoring is on or when the configured host list is null or
        // empty.
        final String[] hosts = ViewPlus.getConfiguration(ConfigKeys.ALLOW_ACCESS_URL_HOSTS);
        if (mIgnoreWhiteURL || hosts == null || hosts.length == 0) {
            return true;
        }
        final Uri uri = Uri.parse(url);
        final String scheme = uri.getScheme();
        // Only http and https are checked; any other scheme, and a URL with no scheme at all,
        // passes.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return true;
        }
        for (String host : hosts) {
            // Matching is exact and case-insensitive, with no subdomain rule: "A.com" allows
            // "a.com" but not "m.a.com". An http(s) URL with no host matches nothing and is
            // refused.
            if (host != null && host.equalsIgnoreCase(uri.getHost())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports navigation and load results back to the enclosing page object.
     */
    private class WebViewClientImpl extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true cancels the navigation, so a link to a host outside the list is
            // dropped instead of loaded.
            return !isAllowedUrl(request.getUrl().toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (mPageLoadListener != null) {
                mPageLoadListener.onLoadStart(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mPageLoadListener != null) {
                mPageLoadListener.onLoadEnd(view, url);
            }
        }

        /**
         * 主框架加载失败（API 23 起由新版 onReceivedError 只对主框架转调）
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (mPageLoadListener != null) {
                mPageLoadListener.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // HTTP error statuses arrive for every resource, not just the main frame. The listener
            // decides through isHandlerOnReceivedErrorRes which URLs count. Accepted ones are
            // reported through the same onReceivedError as network failures, with the status code
            // as the error code and the reason phrase as the description.
            if (mPageLoadListener != null && mPageLoadListener.isHandlerOnReceivedErrorRes(request.getUrl())) {
                mPageLoadListener.onReceivedError(view, errorResponse.getStatusCode(),
                        errorResponse.getReasonPhrase(), request.getUrl().toString());
            }
        }
    }
}
