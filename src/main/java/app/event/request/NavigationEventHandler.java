/*
 * Serves four bridge actions. back and close go to the BackListener in delegate, and showLoginView
 * goes to loginViewListener with the url plus the full params and listener name.
 * openThirdPartyWebView builds a ThirdPartyWebDelegate page and posts its start on the top
 * delegate of impl. As a title bar listener it forwards back and close taps to H5 by calling
 * onHeaderBarTapBck and onHeaderBarTapClose with no data. Each handled action answers with
 * success, and unknown actions return null.
 */
package app.event.request;

import android.webkit.WebView;

import app.event.EventResponse;
import app.webview.delegate.ThirdPartyWebDelegate;

import cn.jalsavo.vplus.core.delegates.AbstractViewPlusDelegate;
import cn.jalsavo.vplus.core.webview.AbstractWebViewWrapperCommUIDelegate;
import cn.jalsavo.vplus.core.webview.WebViewDelegateImpl;
import cn.jalsavo.vplus.core.webview.event.BaseEvent;
import cn.jalsavo.vplus.core.webview.event.model.EventParams;
import cn.jalsavo.vplus.core.webview.event.model.EventResData;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.JsBridgeCommHandler;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.exception.JSBridgeException;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面导航事件：返回、关闭、登录页、打开第三方页面；
 * 作为标题栏监听时，把返回、关闭按钮的点击交给H5的 onHeaderBarTapBck / onHeaderBarTapClose
 * （H5未定义时由页面的控制台消息处理完成返回或关闭）
 */
public class NavigationEventHandler extends BaseEvent implements AbstractWebViewWrapperCommUIDelegate.OnTitleBarEventListener {

    /**
     * 页面的返回与关闭
     */
    public interface BackListener {
        /**
         * 隐藏软键盘并关闭当前页面
         */
        void postHideAndPop(WebView view);

        /**
         * 隐藏软键盘并结束当前activity
         */
        void postHideAndFinish();
    }

    /**
     * H5请求显示登录页
     */
    public interface LoginViewListener {
        void onJsCallShowLoginView(String url, JsCallParams params) throws JSBridgeException;
    }

    /**
     * H5一次调用的参数与接收结果的H5函数名
     */
    public static class JsCallParams {
        public final JSONObject params;
        public final String listener;

        public JsCallParams(JSONObject params, String listener) {
            this.params = params;
            this.listener = listener;
        }
    }

    /**
     * Supplies the current WebView for the title bar callbacks and the top delegate that starts
     * third-party pages.
     */
    public final WebViewDelegateImpl impl;
    public final LoginViewListener loginViewListener;
    /**
     * Public and not final, set after construction; back and close call it without a null check,
     * so it must be set before those actions arrive.
     */
    public BackListener delegate;

    public NavigationEventHandler(WebViewDelegateImpl impl, LoginViewListener loginViewListener) {
        this.impl = impl;
        this.loginViewListener = loginViewListener;
    }

    @Override
    public EventResData doAction(EventParams params) throws JSBridgeException {
        final String action = params.getAction();
        final JSONObject paramObj = params.getParams();
        EventResData res = null;
        switch (action) {
            case "back":
                delegate.postHideAndPop(getWebViewOrNull());
                res = EventResponse.success();
                break;
            case "close":
                delegate.postHideAndFinish();
                res = EventResponse.success();
                break;
            case "showLoginView":
                // paramObj is dereferenced directly, so showLoginView, like openThirdPartyWebView,
                // needs a params object.
                loginViewListener.onJsCallShowLoginView(paramObj.getString("url"), new JsCallParams(paramObj, params.getListener()));
                res = EventResponse.success();
                break;
            case "openThirdPartyWebView":
                // Unlike the other actions, its result comes from openThirdPartyWebView, which
                // throws JSBridgeException when url is missing.
                res = openThirdPartyWebView(paramObj);
                break;
            default:
                break;
        }
        return res;
    }

    @Override
    public String[] getSupportActions() {
        return new String[]{"back", "close", "showLoginView", "openThirdPartyWebView"};
    }

    /**
     * 打开第三方页面：title、url，可选 isTitleBarVisible、isBackBtnVisible、isCloseBtnVisible、
     * urlParams（附加的URL参数）、ignoreWhiteURL（不按主机白名单限制）
     */
    private EventResData openThirdPartyWebView(JSONObject paramObj) throws JSBridgeException {
        final String url = paramObj.getString("url");
        // isEmpty covers both a missing url and an empty one.
        if (StringUtils.isEmpty(url)) {
            throw new JSBridgeException("打开第三方页面没有传递url参数", "navigation_third_party_url_is_empty");
        }
        final AbstractWebViewWrapperCommUIDelegate page = ThirdPartyWebDelegate.newInstance(paramObj.getString("title"), url);
        // Flags are copied into the page's arguments only when present, so absent keys keep
        // whatever newInstance set; each is read through parseBool with false as fallback.
        for (String key : new String[]{"isTitleBarVisible", "isBackBtnVisible", "isCloseBtnVisible"}) {
            if (paramObj.containsKey(key)) {
                page.getArguments().putBoolean(key, parseBool(paramObj, key, false));
            }
        }
        final JSONObject urlParams = paramObj.getJSONObject("urlParams");
        if (urlParams != null) {
            final Map<String, String> map = new HashMap<>();
            // Each value is stored as getString renders it, so numbers become their text; e.g.
            // {"n":1} gives n -> "1".
            for (String key : urlParams.keySet()) {
                map.put(key, urlParams.getString(key));
            }
            page.mUrlParams = map;
        }
        // Always assigned, false when ignoreWhiteURL is absent, so the host whitelist applies
        // unless H5 turns it off.
        page.mIgnoreWhiteURL = parseBool(paramObj, "ignoreWhiteURL", false);
        // The top delegate is taken now, on the calling thread, and only the start is posted, so
        // the page opens on whichever delegate was on top at call time.
        final AbstractViewPlusDelegate topDelegate = impl.getTopDelegate();
        HANDLER.post(() -> topDelegate.start(page));
        return EventResponse.success();
    }

    @Override
    public void onTitleBarBackTap() {
        // The tap is only forwarded to H5; this handler neither pops nor finishes the page itself.
        JsBridgeCommHandler.callJs(impl.getWebViewOrNull(), "onHeaderBarTapBck", null);
    }

    @Override
    public void onTitleBarCloseTap() {
        JsBridgeCommHandler.callJs(impl.getWebViewOrNull(), "onHeaderBarTapClose", null);
    }
}
