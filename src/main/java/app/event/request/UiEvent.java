/*
 * Serves the page's UI bridge actions: title bar setup, toasts, confirm and message dialogs, a
 * loading indicator and screen brightness. doAction switches on the action name. Work that needs
 * an activity is wrapped in ConfirmAction, DialogAction or HeaderBarConfigAction and passed to
 * ViewUtil.activityIsLivingCanByRun, while loading work is posted to BaseEvent.HANDLER, so success
 * is returned before the UI changes. Pausing or destroying the web delegate calls
 * restoreBrightness. The static helpers at the end give those action classes the event's parameter
 * parsing, its handler and its wrapper delegate.
 */
package app.event.request;

import android.os.Handler;

import cn.jalsavo.vplus.core.ui.loader.LoaderCreatorProxy;
import cn.jalsavo.vplus.core.util.log.LoggerProxy;
import cn.jalsavo.vplus.core.util.ui.ViewUtil;
import cn.jalsavo.vplus.core.webview.AbstractWebViewWrapperCommUIDelegate;
import cn.jalsavo.vplus.core.webview.event.BaseEvent;
import cn.jalsavo.vplus.core.webview.event.model.EventParams;
import cn.jalsavo.vplus.core.webview.event.model.EventResData;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.exception.JSBridgeException;
import cn.jalsavo.vplus.ui.utils.ScreenBrightness;

import app.event.EventResponse;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ToastUtils;

/**
 * 处理ui交互事件
 */
@SuppressWarnings("unused")
public class UiEvent extends BaseEvent {

    /**
     * HeaderBarConfigAction casts this host to MainWebDelegate.
     */
    public final Host host;

    public UiEvent(Host host) {
        this.host = host;
    }

    @Override
    public EventResData doAction(EventParams params) throws JSBridgeException {
        String action = params.getAction();
        JSONObject paramObj = params.getParams();
        // Stays null for any action without a case below.
        EventResData res = null;

        switch (action) {
            //标题栏设置
            case "setHeaderBarConfig":
                // Success only means the work was scheduled; the title bar is set up later on the
                // loader's handler.
                ViewUtil.activityIsLivingCanByRun(getDelegate().getActivity(), new HeaderBarConfigAction(this, paramObj));
                res = EventResponse.success();
                break;
            //toast 消息提示
            case "toast":
                int time = paramObj.getInteger("duration");
                String msg = paramObj.getString("msg");
                // A duration of 0 shows a short toast and 1 shows a long one. Any other number
                // shows nothing but is still answered with success.
                switch (time) {
                    case 0:
                        ToastUtils.showShort(msg);
                        break;
                    case 1:
                        ToastUtils.showLong(msg);
                        break;
                }
                res = EventResponse.success();
                break;
            case "confirm":
                //回调函数名称
                String onCancel = paramObj.getString("onCancel");
                // Either name may be null; ConfirmAction then skips that callback.
                String onConfirm = paramObj.getString("onConfirm");
                ViewUtil.activityIsLivingCanByRun(getDelegate().getActivity(), new ConfirmAction(this, paramObj, onConfirm, onCancel));
                res = EventResponse.success();
                break;
            case "dialog":
                // onHide may be null; DialogAction then skips the hide callback.
                String onHide = paramObj.getString("onHide");
                //传入弹框事件的回调函数名称
                String onShow = paramObj.getString("onShow");
                ViewUtil.activityIsLivingCanByRun(getDelegate().getActivity(), new DialogAction(this, onShow, onHide, paramObj));
                res = EventResponse.success();
                break;
            case "ajaxLoading":
                res = showLoading(paramObj);
                break;
            case "dismissAjaxLoading":
                res = dismissLoading();
                break;
            case "doScreenBrightnessLight":
                // Brightness changes only while the activity is alive. Otherwise, or on an
                // exception, the page gets uievent_light_err, with the exception message appended
                // in the exception case.
                try {
                    if (ViewUtil.activityIsLiving(getDelegate().getActivity())) {
                        ScreenBrightness.getInstance().withActivity(getDelegate().getActivity()).light();
                        res = EventResponse.success();
                    } else {
                        res = EventResponse.of("uievent_light_err", "调节屏幕高亮失败 ");
                    }
                } catch (Exception e) {
                    LoggerProxy.e(e, "调节屏幕高亮失败");
                    res = EventResponse.of("uievent_light_err", "调节屏幕高亮失败 " + e.getMessage());
                }
                break;
            case "doScreenBrightnessNormal":
                res = restoreBrightness();
                break;
            default:
                break;

        }
        return res;
    }

    /**
     * Works like the light branch but sets normal brightness. It is also called from
     * onWebDelegatePause and onWebDelegateDestroy, where its response is ignored.
     */
    public EventResData restoreBrightness() {
        try {
            if (ViewUtil.activityIsLiving(getDelegate().getActivity())) {
                ScreenBrightness.getInstance().withActivity(getDelegate().getActivity()).normal();
                return EventResponse.success();
            } else {
                return EventResponse.of("uievent_light_err", "调节屏幕高亮失败 ");
            }
        } catch (Exception e) {
            LoggerProxy.e(e, "调节屏幕高亮失败");
            return EventResponse.of("uievent_light_err", "调节屏幕高亮失败 " + e.getMessage());
        }
    }

    public final EventResData dismissLoading() {
        // The stop is posted, so it runs after any showLoading already queued on the same handler.
        BaseEvent.HANDLER.post(LoaderCreatorProxy::stopLoading);
        return EventResponse.success();
    }

    public final EventResData showLoading(JSONObject paramObj) {
        // dismissTime is in milliseconds; for example, 3000 posts stopLoading to run three seconds
        // after this call. Without dismissTime no timed stop is scheduled.
        Integer dismissTime = paramObj.getInteger("dismissTime");
        // The default loading text given here is passed to parseStr for a missing msg.
        final String msg = parseStr(paramObj, "msg", "加载中...");
        BaseEvent.HANDLER.post(() -> showLoadingMessage(msg));
        // 设置加载消息最大停留时间，超时自动关闭消息，采用延时消息机制
        if (dismissTime != null) {
            BaseEvent.HANDLER.postDelayed(LoaderCreatorProxy::stopLoading, dismissTime);
        }
        return EventResponse.success();
    }

    /**
     * Runs on the handler, so the activity is read when the post executes, not when the action
     * arrived.
     */
    private void showLoadingMessage(String msg) {
        LoaderCreatorProxy.showLoading(getDelegate().getActivity(), msg);
    }

    @Override
    public String[] getSupportActions() {
        return new String[]{
                "setHeaderBarConfig",
                "dialog",
                "confirm",
                "toast",
                "ajaxLoading",
                "dismissAjaxLoading",
                "doScreenBrightnessLight",
                "doScreenBrightnessNormal",
                "setBottomMenusVisible",
                "writeToPasteBoard",
                "getPastedboardAcNo",
        };
    }

    @Override
    public void onWebDelegateDestroy() {
        // On destroy, brightness is restored before super runs; on pause, after it.
        restoreBrightness();
        super.onWebDelegateDestroy();
    }

    @Override
    public void onWebDelegatePause() {
        super.onWebDelegatePause();
        restoreBrightness();
    }

    // 供弹框、标题栏等回调访问事件的解析方法、句柄与代理

    public static String getStringParam(UiEvent uiEvent, JSONObject object, String key, String defaultValue) {
        // Each string getter only forwards to parseStr with the given key and default, and each
        // boolean getter to parseBool. The different names do not change behavior.
        return uiEvent.parseStr(object, key, defaultValue);
    }

    public static String getConfirmTextParam(UiEvent uiEvent, JSONObject object, String key, String defaultValue) {
        return uiEvent.parseStr(object, key, defaultValue);
    }

    public static String getCancelTextParam(UiEvent uiEvent, JSONObject object, String key, String defaultValue) {
        return uiEvent.parseStr(object, key, defaultValue);
    }

    public static String getContentParam(UiEvent uiEvent, JSONObject object, String key, String defaultValue) {
        return uiEvent.parseStr(object, key, defaultValue);
    }

    public static String getButtonParam(UiEvent uiEvent, JSONObject object, String key, String defaultValue) {
        return uiEvent.parseStr(object, key, defaultValue);
    }

    public static boolean getVisibleParam(UiEvent uiEvent, JSONObject object, String key, boolean defaultValue) {
        return uiEvent.parseBool(object, key, defaultValue);
    }

    public static boolean getBoolParam(UiEvent uiEvent, JSONObject object, String key, boolean defaultValue) {
        return uiEvent.parseBool(object, key, defaultValue);
    }

    public static boolean getBackBtnParam(UiEvent uiEvent, JSONObject object, String key, boolean defaultValue) {
        return uiEvent.parseBool(object, key, defaultValue);
    }

    public static boolean getPullRefreshParam(UiEvent uiEvent, JSONObject object, String key, boolean defaultValue) {
        return uiEvent.parseBool(object, key, defaultValue);
    }

    public static boolean getBoolParamOrDefault(UiEvent uiEvent, JSONObject object, String key, boolean defaultValue) {
        return uiEvent.parseBool(object, key, defaultValue);
    }

    public static boolean getFlagParam(UiEvent uiEvent, JSONObject object, String key, boolean defaultValue) {
        return uiEvent.parseBool(object, key, defaultValue);
    }

    /**
     * All three handler getters return the same BaseEvent.HANDLER. Runnables posted by the
     * confirm, dialog and title bar actions therefore run in posting order on one queue.
     */
    public static Handler getHandler() {
        return BaseEvent.HANDLER;
    }

    public static Handler getLoaderHandler() {
        return BaseEvent.HANDLER;
    }

    public static Handler getDialogHandler() {
        return BaseEvent.HANDLER;
    }

    /**
     * wrapperOf and delegateOf both only call getWrapperDelegate().
     */
    public static AbstractWebViewWrapperCommUIDelegate wrapperOf(UiEvent uiEvent) {
        return uiEvent.getWrapperDelegate();
    }

    public static AbstractWebViewWrapperCommUIDelegate delegateOf(UiEvent uiEvent) {
        return uiEvent.getWrapperDelegate();
    }

    /**
     * An empty type for the constructor argument; an implementer must provide no methods.
     */
    public interface Host {

    }
}
