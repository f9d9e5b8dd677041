/*
 * Hosts third-party pages with a smaller event set than the app's own container: navigation,
 * device info, Ajax, password keyboard and local page events. newInstance turns on a global
 * third-party flag and hides all title bar parts. onCreate can switch them back on from the
 * arguments. Destroying the WebView clears cookies and turns the flag off. The status bar style
 * depends on the title bar state. Like MainWebDelegate, it goes back or closes natively when the
 * page callbacks are missing.
 */
package app.webview.delegate;

import app.callback.ActionCallback;
import app.event.device.GetMobileDeviceEvent;
import app.event.navigation.RefreshEvent;
import app.event.request.NavigationEventHandler;
import app.event.request.OriginalRequestEvent;
import app.event.request.PasswordKeyboardEvent;

import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import cn.jalsavo.vplus.core.app.ViewPlus;
import cn.jalsavo.vplus.core.delegates.AbstractViewPlusDelegate;
import cn.jalsavo.vplus.core.exception.ViewPlusRuntimeException;
import cn.jalsavo.vplus.core.util.log.LoggerProxy;
import cn.jalsavo.vplus.core.webview.AbstractWebViewWrapperCommUIDelegate;
import cn.jalsavo.vplus.core.webview.IWebViewConsoleMessage;
import cn.jalsavo.vplus.core.webview.WebViewDelegateImpl;
import cn.jalsavo.vplus.core.webview.event.IEventManager;
import cn.jalsavo.vplus.core.webview.event.StandAloneEventManager;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.context.ViewPlusContextWebInterface;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.exception.JSBridgeException;
import cn.jalsavo.vplus.core.webview.util.WebViewUtil;

import com.gyf.immersionbar.ImmersionBar;

import java.util.Map;

/**
 * 第三方页面使用的WebView容器
 */
public class ThirdPartyWebDelegate extends BaseWebDelegate implements NavigationEventHandler.LoginViewListener, IWebViewConsoleMessage {

    /**
     * The WebView delegate is built during onCreate.
     */
    @Override
    public boolean isInitWebViewDelegateOnCreate() {
        return true;
    }

    /**
     * 创建并配置WebViewDelegateImpl，注册第三方页面支持的事件
     *
     * @return
     */
    @Override
    public WebViewDelegateImpl initWebViewDelegateImpl() {
        final String url = mURL;
        final boolean webDelegateSwipeBackEnable = this.setWebDelegateSwipeBackEnable();
        final Map<String, String> headerParams = this.getHeaderParams();
        // Unlike MainWebDelegate, the URL params and the ignore-white-URL flag come from inherited
        // fields, not from configuration.
        final Map<String, String> urlParams = mUrlParams;
        final boolean ignoreWhiteURL = mIgnoreWhiteURL;
        // The cast happens first, so an activity without ActionCallback fails before anything is
        // built.
        final ActionCallback actionCallback = (ActionCallback) _mActivity;

        final WebViewDelegateImpl impl = WebViewDelegateImpl.newInstance(url, false, webDelegateSwipeBackEnable, false);
        final NavigationEventHandler navigationEventHandler = new NavigationEventHandler(impl, this);
        navigationEventHandler.delegate = this;
        final IEventManager eventManager = StandAloneEventManager.newInstance()
                .addEvent("NavigationEvent", navigationEventHandler)
                .addEvent("DeviceEvent", GetMobileDeviceEvent.InstanceHolder.instance)
                .addEvent("AjaxEvent", new OriginalRequestEvent(actionCallback))
                .addEvent("PasswordKeyboardEvent", new PasswordKeyboardEvent())
                .addEvent("AppLocalPageEvent", new RefreshEvent());

        // The bridge is exposed under its own name, different from the one MainWebDelegate uses,
        // and the inherited ignore-white-URL flag is passed through unchanged.
        impl
                .setPageLoadListener(this)
                .setEventManager(eventManager)
                .setWrapperDelegate(this)
                .setHeaderParams(headerParams)
                .setUrlParams(urlParams)
                .setJavascriptInterface(ViewPlusContextWebInterface.newInstance(impl, this), "YnrccJSBridge")
                .setLifeCycleListener(this)
                .setWebViewConsoleMessage(this)
                .setIgnoreWhiteURL(ignoreWhiteURL);

        AbstractViewPlusDelegate parentDelegate = this.getParentDelegate();
        impl.setTopDelegate(parentDelegate == null ? this : parentDelegate);
        return impl;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 获得启动时的设定参数
        Bundle arguments = getArguments();

        // Each visibility flag is applied only when its key is present; a missing key keeps the
        // hidden default set by newInstance. The false default is used only when the key holds a
        // value that is not a boolean.
        if (arguments != null) {
            if (arguments.containsKey("isTitleBarVisible")) {
                boolean titleBarVisible = arguments.getBoolean("isTitleBarVisible", false);
                // 控制是否显示标题栏
                this.setTitleBarVisible(titleBarVisible);
            }
            if (arguments.containsKey("isBackBtnVisible")) {
                boolean backBtnVisible = arguments.getBoolean("isBackBtnVisible", false);
                // 控制是否显示返回按钮
                this.setBackBtnVisible(backBtnVisible);
            }
            if (arguments.containsKey("isCloseBtnVisible")) {
                boolean closeBtnVisibleFlag = arguments.getBoolean("isCloseBtnVisible", false);
                // 控制是否显示关闭按钮
                this.setCloseBtnVisible(closeBtnVisibleFlag);
            }
        }
    }

    @Override
    public void onWebViewDelegateDestroy(WebView webView) {
        // Cleanup runs before the parent's destroy; resetting the flag here means it stays true
        // only while a third-party page is alive.
        WebViewUtil.clearWebViewCookies();
        ViewPlus.getConfigurator().withStartThirdWebViewDelegateFlag(false);
        super.onWebViewDelegateDestroy(webView);
    }

    public static AbstractWebViewWrapperCommUIDelegate newInstance(String title, String url) {

        // The global flag is set before the instance exists and is cleared in
        // onWebViewDelegateDestroy.
        ViewPlus.getConfigurator().withStartThirdWebViewDelegateFlag(true);

        AbstractWebViewWrapperCommUIDelegate delegate = new ThirdPartyWebDelegate();

        Bundle args = new Bundle();
        args.putString("arg_title", title);
        args.putString("arg_url", url);
        delegate.setArguments(args);
        // All three title-bar parts start hidden, and onCreate may switch them on from the
        // arguments.
        delegate.setTitleBarVisible(false).setBackBtnVisible(false).setCloseBtnVisible(false);
        return delegate;
    }

    @Override
    public void initImmersionBar() {
        try {
            // 实现沉浸式状态栏
            mImmersionBar = ImmersionBar.with(_mActivity);
            // Base style: black status bar, light font, content fitted to the system windows, and
            // the layout resizes for the keyboard.
            mImmersionBar
                    .fitsSystemWindows(true)
                    .statusBarColor(android.R.color.black)
                    .statusBarDarkFont(false)
                    .keyboardEnable(true)
                    .keyboardMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            Bundle arguments = this.getArguments();
            assert arguments != null;

            // 标题栏可见性为0时，使用白色状态栏和深色字体
            if (this.mTitleBarVisibleVal == 0) {
                // When mTitleBarVisibleVal is 0, the base style is replaced with a white bar and
                // dark font, and content is no longer fitted to the system windows.
                mImmersionBar.fitsSystemWindows(false).statusBarColor(android.R.color.white, 1f).statusBarDarkFont(true, 0.2f);
            }

            mImmersionBar.init();
        } catch (Exception e) {
            // Any failure during setup is only logged, and the status bar keeps the state it had.
            LoggerProxy.e(e, "PartnerWebViewDelegate的包裹对象初始化沉浸式状态栏出错");
        }
    }

    private void throwSignListenerMissing(WebView webView) {
        throw new ViewPlusRuntimeException("onJsCallShowLoginView ISignListener is null err");
    }

    /**
     * 没有可用的登录监听，抛出异常
     *
     * @param url
     */
    @Override
    public void onJsCallShowLoginView(String url, NavigationEventHandler.JsCallParams params) throws JSBridgeException {
        // The exception is raised only if safetyUseWebView runs the callback.
        this.safetyUseWebView(this::throwSignListenerMissing);
    }

    /**
     * 前端未定义标题栏回调函数时，由原生完成返回或关闭
     *
     * @param message 控制台消息
     */
    @Override
    public void onConsoleMessage(ConsoleMessage message) {
        String consoleText = message.message();
        if (ViewPlus.IS_DEBUG()) {
            LoggerProxy.w("前端console信息 %s", consoleText);
        }
        // Same rule as MainWebDelegate: a missing close callback pops to root, a missing back
        // callback pops one page, and null text does nothing.
        if (consoleText != null) {
            if (consoleText.contains("Uncaught ReferenceError")) {
                if (consoleText.contains("onHeaderBarTapClose is not defined")) {
                    this.popToRoot();
                } else if (consoleText.contains("onHeaderBarTapBck is not defined")) {
                    this.pop();
                }
            }
        }

    }
}
