/*
 * Applies a web page's title bar settings: the title, whether the bar and its close and back
 * buttons are visible, pull-to-refresh, optional right-hand menus and an optional new page path.
 * doIt reads the menu array and then posts work to the loader handler. That work gets the WebView
 * through safetyUseWebView and runs applyHeaderConfig on the web delegate.
 */
package app.event.request;

import android.app.Activity;
import android.webkit.WebView;

import cn.jalsavo.vplus.core.util.log.LoggerProxy;
import cn.jalsavo.vplus.core.util.ui.ViewUtil;
import cn.jalsavo.vplus.core.webview.AbstractWebViewWrapperCommUIDelegate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.StringUtils;

import app.request.RequestConfig;
import app.webview.delegate.MainWebDelegate;

import java.util.Objects;

@SuppressWarnings("unused")
public class HeaderBarConfigAction extends ViewUtil.AbstractActivityIsLivingCanByRunCallBack {
    public final UiEvent uiEvent;
    public final JSONObject params;

    // 标题栏右侧图标定制
    public HeaderBarConfigAction(UiEvent uiEvent, JSONObject params) {
        super();
        this.uiEvent = uiEvent;
        this.params = params;
    }

    @Override
    public void doIt(Activity activity) {
        AbstractWebViewWrapperCommUIDelegate delegate = UiEvent.delegateOf(uiEvent);
        JSONArray rightMenuConfig = null;
        // Without the rightMenusConfig key the array stays null, and no menus are added later.
        if (params.containsKey("rightMenusConfig")) {
            rightMenuConfig = params.getJSONArray("rightMenusConfig");
        }
        JSONArray finalRightMenuConfig = rightMenuConfig;
        UiEvent.getLoaderHandler().post(() -> useWebView(params, delegate, finalRightMenuConfig));
    }

    private void useWebView(JSONObject params, AbstractWebViewWrapperCommUIDelegate delegate, JSONArray rightMenuConfig) {
        UiEvent.wrapperOf(uiEvent).safetyUseWebView(webView -> applyHeaderConfig(params, delegate, rightMenuConfig, webView));
    }

    /**
     * 自定义标题栏
     */
    private void applyHeaderConfig(JSONObject params, AbstractWebViewWrapperCommUIDelegate delegate, JSONArray rightMenusConfig, WebView webView) {
        // The event's host must be a MainWebDelegate. Any other host throws ClassCastException,
        // and a null host fails requireNonNull with a NullPointerException.
        MainWebDelegate mainWebDelegate = ((MainWebDelegate) uiEvent.host);
        Objects.requireNonNull(mainWebDelegate);

        String reloadPath = params.getString("path");
        if (!StringUtils.isEmpty(reloadPath)) {
            mainWebDelegate.getURL();
            // The path is resolved through RequestConfig.resolveUrl before the URL is updated; a
            // missing or empty path only logs a warning.
            mainWebDelegate.updateURL(RequestConfig.resolveUrl(reloadPath));
        } else {
            LoggerProxy.w("前端没有传递【path】参数");
        }

        delegate.setTitle(params.getString("title"));
        // Defaults passed to parseBool: the bar is visible, the close button hidden, the back
        // button visible (read from key bckBtnVisible) and pull refresh off.
        delegate.setTitleBarVisible(UiEvent.getVisibleParam(uiEvent, params, "visible", true));
        delegate.setCloseBtnVisible(UiEvent.getBoolParam(uiEvent, params, "closeBtnVisible", false));
        delegate.setBackBtnVisible(UiEvent.getBackBtnParam(uiEvent, params, "bckBtnVisible", true));
        delegate.setPullRefresh(UiEvent.getPullRefreshParam(uiEvent, params, "canPullRefresh", false));

        // Called on every apply, before any menus are added, even when no menus are given. A
        // failure while adding menus is only logged.
        delegate.setAddTitleBarRightMenus();
        if (rightMenusConfig != null && !rightMenusConfig.isEmpty()) {
            try {
                delegate.addTitleBarRightMenus(rightMenusConfig);
            } catch (Exception e) {
                LoggerProxy.e(e, "配置标题栏右边自定义菜单出错");
            }
        }
    }

}
