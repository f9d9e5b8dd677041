/*
 * Immutable carrier for one H5 call: the bridge builds it from the call JSON and hands the same
 * instance to the interceptor, the event's action and the response formatter.
 */
package cn.jalsavo.vplus.core.webview.event.model;

import com.alibaba.fastjson.JSONObject;

/**
 * 一次H5事件调用的参数：动作名、动作参数与接收结果的H5监听函数名
 */
public class EventParams {

    private final String action;
    private final JSONObject params;
    private final String listener;

    public EventParams(String action, JSONObject params, String listener) {
        this.action = action;
        this.params = params;
        this.listener = listener;
    }

    public String getAction() {
        return action;
    }

    public JSONObject getParams() {
        return params;
    }

    public String getListener() {
        return listener;
    }
}
