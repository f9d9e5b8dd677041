/*
 * Answers the codeVerify action from the web page by handing the call's listener value to a
 * CodeVerifyListener given at construction, then replying with a success response.
 */
package app.event.request;

import cn.jalsavo.vplus.core.webview.event.BaseEvent;
import cn.jalsavo.vplus.core.webview.event.model.EventParams;
import cn.jalsavo.vplus.core.webview.event.model.EventResData;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.exception.JSBridgeException;

import app.event.EventResponse;

/**
 * 动态码校验事件
 */
@SuppressWarnings("unused")
public class CodeVerifyEvent extends BaseEvent {
    public interface CodeVerifyListener {
        /**
         * Receives the listener value taken from the bridge call's EventParams, which is a string
         * and not a listener object.
         */
        void onCodeVerify(String listener);
    }

    public final CodeVerifyListener listener;

    public CodeVerifyEvent(CodeVerifyListener listener) {
        this.listener = listener;
    }

    @Override
    public EventResData doAction(EventParams params) throws JSBridgeException {
        String action = params.getAction();
        String listener = params.getListener();
        EventResData res = null;

        switch (action) {
            case "codeVerify":
                // Without a listener the action is still answered with success.
                if (this.listener != null) {
                    this.listener.onCodeVerify(listener);
                }
                res = EventResponse.success();
                break;
        }
        // Any action other than codeVerify returns null.
        return res;
    }

    @Override
    public String[] getSupportActions() {
        return new String[]{"codeVerify"};
    }


}
