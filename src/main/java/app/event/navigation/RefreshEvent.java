/*
 * Handles page navigation actions from the web page: refreshCurrentPage queues a web view reload,
 * and goBack runs the delegate's back handling. Both answer success at once.
 */
package app.event.navigation;

import android.webkit.WebView;

import app.event.EventResponse;

import cn.jalsavo.vplus.core.webview.event.BaseEvent;
import cn.jalsavo.vplus.core.webview.event.model.EventParams;
import cn.jalsavo.vplus.core.webview.event.model.EventResData;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.exception.JSBridgeException;

public class RefreshEvent extends BaseEvent {
    @Override
    public EventResData doAction(EventParams eventParams) throws JSBridgeException {
        EventResData resData = null;

        String action = eventParams.getAction();
        switch (action) {
            case "refreshCurrentPage":
                resData = refreshPage();
                break;
            case "goBack":
                // Success is returned right after the back call; no outcome of the back handling
                // is checked.
                getDelegate().onBackPressedSupport();
                resData = EventResponse.success();
                break;
        }

        // Null is returned for any action not matched above.
        return resData;
    }

    @Override
    public String[] getSupportActions() {
        return new String[]{
                "refreshCurrentPage",
                // 返回上一页
                "goBack",
        };
    }

    /**
     * 刷新当前页面
     */
    public final EventResData refreshPage() {
        // Posting defers the reload to the handler's queue, so the success response is returned
        // before the page actually reloads.
        HANDLER.post(this::reloadPage);

        return EventResponse.success();
    }

    private void reloadPage() {
        safetyUseWebView(WebView::reload);
    }
}
