/*
 * Receives every H5-to-native call as one JSON string, checks it against the delegate's event
 * manager, runs the matching event action and builds the reply JSON. The reply is both returned
 * and passed to the H5 listener function. Check failures are thrown as JSBridgeException with
 * their own code, and any other exception becomes a js_bridge_event_err error; all replies, good
 * or bad, are formatted by the page's IJsBridgeHandler.onRespH5. The handler can also answer a
 * call before the event runs. The event is attached to the delegate and manager just before each
 * action.
 */
package cn.jalsavo.vplus.core.webview.jsbridgehandler.context;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import cn.jalsavo.vplus.core.util.log.LoggerProxy;
import cn.jalsavo.vplus.core.webview.AbstractWebViewDelegate;
import cn.jalsavo.vplus.core.webview.event.BaseEvent;
import cn.jalsavo.vplus.core.webview.event.IEventManager;
import cn.jalsavo.vplus.core.webview.event.model.EventParams;
import cn.jalsavo.vplus.core.webview.event.model.EventResData;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.JsBridgeCommHandler;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.exception.JSBridgeException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

/**
 * 注册到WebView的JS接口：H5以一个JSON调用 {@link #event(String)}，
 * {"event":"事件名","action":"动作名","params":{…},"listener":"接收结果的H5函数名"}，
 * 结果（成功或错误）经页面的 {@link IJsBridgeHandler#onRespH5} 整理成JSON，回调给listener并作为返回值。
 */
public class ViewPlusContextWebInterface {

    /**
     * 页面对H5调用的拦截与结果整理
     */
    public interface IJsBridgeHandler {
        /**
         * @return 不为null时直接作为结果回复H5，事件不再执行
         */
        String onJsCallInterceptor(EventParams eventParams);

        /**
         * @return 回复H5的JSON
         */
        String onRespH5(EventResData data, EventParams params);
    }

    private final AbstractWebViewDelegate mDelegate;
    private final IJsBridgeHandler mHandler;

    private ViewPlusContextWebInterface(AbstractWebViewDelegate delegate, IJsBridgeHandler handler) {
        this.mDelegate = delegate;
        this.mHandler = handler;
    }

    public static ViewPlusContextWebInterface newInstance(AbstractWebViewDelegate delegate, IJsBridgeHandler handler) {
        return new ViewPlusContextWebInterface(delegate, handler);
    }

    @JavascriptInterface
    public String event(String json) {
        String listener = null;
        // A placeholder with all-null fields, so the error paths have params to pass to onRespH5
        // even when parsing fails before the real ones exist.
        EventParams eventParams = new EventParams(null, null, null);
        String resp;
        try {
            final JSONObject call = JSON.parseObject(json);
            if (call == null) {
                throw new JSBridgeException("调用参数为空", "js_bridge_params_empty");
            }
            // The listener is read first, so even a call rejected later for its event or action
            // still gets its error reply through callJs.
            listener = call.getString("listener");
            final String eventName = call.getString("event");
            final String action = call.getString("action");
            final JSONObject params = call.getJSONObject("params");
            // Missing params become an empty object, so getParams never returns null for a parsed
            // call.
            eventParams = new EventParams(action, params == null ? new JSONObject() : params, listener);

            final IEventManager eventManager = mDelegate.getEventManager();
            // With no event manager, every call fails as js_bridge_event_not_found.
            final BaseEvent event = eventManager == null ? null : eventManager.getEvent(eventName);
            if (event == null) {
                throw new JSBridgeException(String.format("不支持的事件[%s]", eventName), "js_bridge_event_not_found");
            }
            // The action must be non-empty and listed by the event. For example, an event
            // supporting only open rejects close with js_bridge_action_not_support.
            if (TextUtils.isEmpty(action) || !Arrays.asList(event.getSupportActions()).contains(action)) {
                throw new JSBridgeException(String.format("事件[%s]不支持的动作[%s]", eventName, action), "js_bridge_action_not_support");
            }
            // A non-null interceptor reply skips the event entirely and is sent as it is, without
            // going through onRespH5.
            resp = mHandler.onJsCallInterceptor(eventParams);
            if (resp == null) {
                event.attach(mDelegate, eventManager);
                final EventResData data = event.doAction(eventParams);
                // A null result from doAction means no reply: nothing is sent to the listener, and
                // the method returns null.
                resp = data == null ? null : mHandler.onRespH5(data, eventParams);
            }
        } catch (JSBridgeException e) {
            resp = mHandler.onRespH5(EventResData.error(e.getCode(), e.getMessage()), eventParams);
        } catch (Exception e) {
            LoggerProxy.e(e, "H5调用原生事件出错 %s", json);
            resp = mHandler.onRespH5(EventResData.error("js_bridge_event_err",
                    String.format("调用出错[%s]", e.getMessage())), eventParams);
        }
        // With no listener or no WebView, callJs does nothing, but the reply is still returned.
        if (resp != null) {
            JsBridgeCommHandler.callJs(mDelegate.getWebViewOrNull(), listener, resp);
        }
        return resp;
    }
}
