package app.event.request;

import android.webkit.WebView;

import app.event.EventResponse;

import cn.jalsavo.vplus.core.webview.AbstractWebViewWrapperCommUIDelegate;
import cn.jalsavo.vplus.core.webview.WebViewDelegateImpl;
import cn.jalsavo.vplus.core.webview.event.BaseEvent;
import cn.jalsavo.vplus.core.webview.event.model.EventParams;
import cn.jalsavo.vplus.core.webview.event.model.EventResData;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.JsBridgeCommHandler;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.exception.JSBridgeException;

import com.alibaba.fastjson.JSONObject;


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

    public final WebViewDelegateImpl impl;
    public final LoginViewListener loginViewListener;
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
                delegate.postHideAndPop(getWebViewOrNullllll());
                res = EventResponse.success();
                break;
            case "close":
                delegate.postHideAndFinish();
                res = EventResponse.success();
                break;
            case "showLoginView":
                loginViewListener.onJsCallShowLoginView(paramObj.getString("url"), new JsCallParams(paramObj, params.getListener()));
                res = EventResponse.success();
                break;
            default:
                break;
        }
        return res;
    }

    @Override
    public String[] getSupportActions() {
        return new String[]{"back", "close", "showLoginView"};
    }

    @Override
    public void onTitleBarBackTap() {
        JsBridgeCommHandler.callJs(impl.getWebViewOrNull(), "onHeaderBarTapBck", null);
    }

    @Override
    public void onTitleBarCloseTap() {
        JsBridgeCommHandler.callJs(impl.getWebViewOrNull(), "onHeaderBarTapClose", null);
    }
}
