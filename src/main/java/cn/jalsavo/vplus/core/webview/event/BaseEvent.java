/*
 * Base for a group of actions that H5 pages can call: subclasses name their actions and answer
 * each call in doAction. The manager attaches the page to the event and relays pause, destroy and
 * touch signals. The helpers reach the WebView only while a page is attached, and they read typed
 * values from a call's JSON parameters.
 */
package cn.jalsavo.vplus.core.webview.event;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.jalsavo.vplus.core.webview.AbstractWebViewDelegate;
import cn.jalsavo.vplus.core.webview.AbstractWebViewWrapperCommUIDelegate;
import cn.jalsavo.vplus.core.webview.event.model.EventParams;
import cn.jalsavo.vplus.core.webview.event.model.EventResData;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.JsBridgeCommHandler;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.exception.JSBridgeException;

import com.alibaba.fastjson.JSONObject;

/**
 * H5可调用的一个事件：按动作名处理H5的调用并给出结果。
 * H5经JS接口的调用不在主线程上执行，界面相关的工作需经 {@link #HANDLER} 交给主线程。
 */
public abstract class BaseEvent {

    /**
     * 主线程的Handler
     */
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * 处理本事件的WebView页面
     */
    protected AbstractWebViewDelegate mDelegate;

    /**
     * Manager that attached this event; it is cleared together with the page on destroy.
     */
    private IEventManager mEventManager;

    /**
     * 处理H5的一次调用
     *
     * @return 返回给H5的结果；为null时不回复（结果另行异步回调给H5）
     * @throws JSBridgeException 处理失败，其错误码与消息回复给H5
     */
    public abstract EventResData doAction(EventParams params) throws JSBridgeException;

    /**
     * @return 本事件支持的动作名
     */
    public abstract String[] getSupportActions();

    /**
     * 由事件管理器在页面使用本事件前调用
     */
    public void attach(AbstractWebViewDelegate delegate, IEventManager eventManager) {
        // Calling this again for another page replaces the previous page and manager.
        this.mDelegate = delegate;
        this.mEventManager = eventManager;
    }

    public AbstractWebViewDelegate getDelegate() {
        return mDelegate;
    }

    public AbstractWebViewWrapperCommUIDelegate getWrapperDelegate() {
        // Null both before attach and after destroy.
        return mDelegate == null ? null : mDelegate.getWrapperDelegate();
    }

    public IEventManager getEventManager() {
        return mEventManager;
    }

    /**
     * @return 可用的WebView，页面尚未创建或已销毁WebView时为null
     */
    public WebView getWebViewOrNull() {
        return mDelegate == null ? null : mDelegate.getWebViewOrNull();
    }

    /**
     * WebView可用时才执行
     */
    public void safetyUseWebView(AbstractWebViewDelegate.IWebViewUser user) {
        // When no WebView is available, user is skipped without any notice to the caller.
        final WebView webView = getWebViewOrNull();
        if (webView != null) {
            user.use(webView);
        }
    }

    /**
     * WebView可用时调用H5的函数 function(data)
     */
    public void safetyCallH5(String function, String data) {
        // A late asynchronous result reaches the page only while it still exists; after destroy,
        // this call does nothing.
        safetyUseWebView(webView -> JsBridgeCommHandler.callJs(webView, function, data));
    }

    /**
     * @return 参数中key的字符串值，未传递或为空时为defaultValue
     */
    public String parseStr(JSONObject params, String key, String defaultValue) {
        // An empty string counts as missing: {"k":""} with the default "a" gives "a".
        final String value = params == null ? null : params.getString(key);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    /**
     * @return 参数中key的布尔值（true/false、"true"/"false"、1/0），未传递时为defaultValue
     */
    public boolean parseBool(JSONObject params, String key, boolean defaultValue) {
        // A null params object or an absent key gives defaultValue; otherwise the conversion is
        // fastjson's getBoolean.
        final Boolean value = params == null ? null : params.getBoolean(key);
        return value == null ? defaultValue : value;
    }

    /**
     * 页面不可见（暂停）时
     */
    public void onWebDelegatePause() {
    }

    /**
     * 页面销毁时；此后本事件不再持有该页面
     */
    public void onWebDelegateDestroy() {
        // Dropping both references keeps later helper calls from reaching the destroyed page, so
        // subclasses that override this need to call super.
        mDelegate = null;
        mEventManager = null;
    }

    /**
     * 用户触摸页面的WebView时
     */
    public void onWebViewTouchedListener(View touchedView) {
    }
}
