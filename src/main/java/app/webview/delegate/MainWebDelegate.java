/*
 * Hosts the app's own H5 pages. newInstance stores the title and URL in the arguments, and
 * initWebViewDelegateImpl builds a WebViewDelegateImpl with client headers, common URL params and
 * the full set of named JS events. Several event handlers cast the host activity to listener
 * interfaces, so the activity must implement them all. Console messages act as a fallback: when
 * the page lacks its title-bar callbacks, the native side goes back or closes. A JS request to
 * show the login view ends in an exception.
 */
package app.webview.delegate;

import app.callback.ActionCallback;
import app.event.device.GetMobileDeviceEvent;
import app.event.navigation.RefreshEvent;
import app.event.request.CodeVerifyEvent;
import app.event.request.DeviceContactsEventHandler;
import app.event.request.DevicePhotoAlbumEventHandler;
import app.event.request.EncryptEvent;
import app.event.request.LifeCycleEventHandler;
import app.event.request.NavigationEventHandler;
import app.event.request.OriginalRequestEvent;
import app.event.request.PasswordKeyboardEvent;
import app.event.request.ScanActionHandler;
import app.event.request.UiEvent;
import app.event.request.UserInfoEvent;
import app.request.RequestConfig;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import cn.jalsavo.vplus.core.app.ConfigKeys;
import cn.jalsavo.vplus.core.app.ViewPlus;
import cn.jalsavo.vplus.core.delegates.AbstractViewPlusDelegate;
import cn.jalsavo.vplus.core.exception.ViewPlusRuntimeException;
import cn.jalsavo.vplus.core.util.log.LoggerProxy;
import cn.jalsavo.vplus.core.util.network.HttpAdjectiveUtil;
import cn.jalsavo.vplus.core.webview.AbstractWebViewDelegate;
import cn.jalsavo.vplus.core.webview.AbstractWebViewWrapperCommUIDelegate;
import cn.jalsavo.vplus.core.webview.IWebViewConsoleMessage;
import cn.jalsavo.vplus.core.webview.WebViewDelegateImpl;
import cn.jalsavo.vplus.core.webview.event.IEventManager;
import cn.jalsavo.vplus.core.webview.event.StandAloneEventManager;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.context.ViewPlusContextWebInterface;

import java.util.Map;

/**
 * 应用自身H5页面使用的WebView容器
 */
public class MainWebDelegate extends BaseWebDelegate implements NavigationEventHandler.LoginViewListener, UiEvent.Host, IWebViewConsoleMessage {

    /**
     * Both accessors return the same activity field and are used by ImageLongClickHandler.
     */
    public static FragmentActivity getHostActivity(MainWebDelegate delegate) {
        return delegate._mActivity;
    }

    public static FragmentActivity getHostActivityForSave(MainWebDelegate delegate) {
        return delegate._mActivity;
    }

    @Override
    public Map<String, String> getHeaderParams() {
        // Headers are rebuilt from the current activity on each call.
        return RequestConfig.initClientHeaders(this.getActivity());
    }

    @Override
    public Map<String, String> getUrlParams() {
        return ViewPlus.getConfiguration(ConfigKeys.SELF_H5_COMM_PARAMS);
    }

    /**
     * 获得h5占位页面的显示状态
     *
     * @return
     */
    @Override
    public int isOpenH5PlaceholderPage() {
        // View.GONE keeps the H5 placeholder page hidden.
        return View.GONE;
    }

    /**
     * 创建并配置WebViewDelegateImpl，注册当前页面支持的事件
     *
     * @return
     */
    @Override
    public WebViewDelegateImpl initWebViewDelegateImpl() {
        final String url = this.mURL;
        final Map<String, String> headerParams = this.getHeaderParams();
        final Map<String, String> urlParams = this.getUrlParams();
        final boolean webDelegateSwipeBackEnable = this.setWebDelegateSwipeBackEnable();
        // 上下滚动监听
        final AbstractWebViewDelegate.OnScrollChangeListener onScrollChangeListener = this.setOnScrollChangeListener();

        // Only the swipe-back flag comes from this class, and it is false here.
        final WebViewDelegateImpl impl = WebViewDelegateImpl.newInstance(url, false, webDelegateSwipeBackEnable, false);
        // The navigation handler gets this page both through its constructor and through its
        // delegate field, and it also receives title bar events.
        NavigationEventHandler navigationEventHandler = new NavigationEventHandler(impl, this);
        navigationEventHandler.delegate = this;
        setTitleBarEventListener(navigationEventHandler);

        // Each key is the event name a page call is routed by. The casts of _mActivity throw
        // ClassCastException unless the activity implements ActionCallback, PhotoListener,
        // ContactListener, both scan listeners and CodeVerifyListener. UserInfoEvent is given
        // null.
        final IEventManager eventManager = StandAloneEventManager.newInstance()
                .addEvent("LifeCycleEvent", new LifeCycleEventHandler(this))
                .addEvent("NavigationEvent", navigationEventHandler)
                .addEvent("UIEvent", new UiEvent(this))
                .addEvent("PasswordKeyboardEvent", new PasswordKeyboardEvent())
                .addEvent("CypherEvent", EncryptEvent.InstanceHolder.instance)
                .addEvent("UserInfoManageEvent", new UserInfoEvent(null))
                .addEvent("AjaxEvent", new OriginalRequestEvent((ActionCallback) _mActivity))
                .addEvent("DeviceEvent", GetMobileDeviceEvent.InstanceHolder.instance)
                .addEvent("DevicePhotoAlbumEvent", new DevicePhotoAlbumEventHandler((DevicePhotoAlbumEventHandler.PhotoListener) _mActivity))
                .addEvent("DeviceContactsContractEvent", new DeviceContactsEventHandler((DeviceContactsEventHandler.ContactListener) _mActivity))
                .addEvent("ScanEvent", new ScanActionHandler(
                        (ScanActionHandler.BankCardScanListener) _mActivity,
                        (ScanActionHandler.IdCardScanListener) _mActivity))
                .addEvent("VerifyEvent", new CodeVerifyEvent((CodeVerifyEvent.CodeVerifyListener) _mActivity))
                .addEvent("AppLocalPageEvent", new RefreshEvent());

        // The bridge is exposed to page JavaScript under the name "ViewPlus", and this page also
        // serves as page-load, lifecycle and console listener.
        impl
                .setPageLoadListener(this)
                .setEventManager(eventManager)
                .setWrapperDelegate(this)
                .setUrlParams(urlParams)
                .setHeaderParams(headerParams)
                .setJavascriptInterface(ViewPlusContextWebInterface.newInstance(impl, this), "ViewPlus")
                .setLifeCycleListener(this)
                .setWebViewConsoleMessage(this);
        // A scroll listener is attached only when the hook returns one.
        if (onScrollChangeListener != null) {
            impl.setOnScrollChangeListener(onScrollChangeListener);
        }
        // Long-press image choices are routed to ImageLongClickHandler.
        impl.setOnChooseImageListener(new ImageLongClickHandler(this));

        AbstractViewPlusDelegate parentDelegate = this.getParentDelegate();
        // The top delegate is the parent when this page is nested, otherwise this page itself.
        impl.setTopDelegate(parentDelegate == null ? this : parentDelegate);

        return impl;
    }

    @Override
    public boolean setWebDelegateSwipeBackEnable() {
        return false;
    }

    /**
     * 当webview加载url的过程中，收到http error状态的通知时，是否使用错误处理页面
     * 只有非媒体、非css的http(s)资源才使用错误处理页面
     *
     * @param uri
     */
    @Override
    public boolean isHandlerOnReceivedErrorRes(Uri uri) {
        // Unlike the base class, scripts are not excluded here: a failing http(s) resource that is
        // neither media nor CSS gets the error page. A null or empty uri returns false without
        // throwing.
        return uri != null && !TextUtils.isEmpty(uri.toString()) && HttpAdjectiveUtil.isHttpOrHttpsUrl(uri.toString()) &&
                (!HttpAdjectiveUtil.isMediaRes(uri) && !HttpAdjectiveUtil.isCSSRes(uri));
    }

    @Override
    public void onBindView(@Nullable Bundle savedInstanceState, @NonNull View rootView) {
        super.onBindView(savedInstanceState, rootView);
    }

    /**
     * 前端未定义标题栏回调函数时，由原生完成返回或关闭
     *
     * @param message 控制台消息
     */
    @Override
    public void onConsoleMessage(ConsoleMessage message) {
        // message() is called before any check, so message must not be null.
        String consoleText = message.message();
        if (ViewPlus.IS_DEBUG()) {
            LoggerProxy.w("前端console信息 %s", consoleText);
        }
        // Only ReferenceErrors about the two missing callbacks trigger navigation: a missing close
        // callback pops to root, and a missing back callback pops one page. Any other text is only
        // logged, and only in debug builds.
        if (consoleText != null && consoleText.contains("Uncaught ReferenceError")) {
            if (consoleText.contains("onHeaderBarTapClose is not defined")) {
                this.popToRoot();
            } else if (consoleText.contains("onHeaderBarTapBck is not defined")) {
                this.pop();
            }
        }
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
    }

    /**
     * 创建页面实例
     *
     * @param title
     * @param url
     * @return
     */
    public static AbstractWebViewWrapperCommUIDelegate newInstance(String title, String url) {
        // The title and URL travel in the argument bundle under these keys.
        final Bundle args = new Bundle();
        final AbstractWebViewWrapperCommUIDelegate impl = new MainWebDelegate();
        args.putString("arg_title", title);
        args.putString("arg_url", url);
        impl.setArguments(args);
        return impl;
    }

    /**
     * 没有可用的登录监听，抛出异常
     *
     * @param url
     */
    @Override
    public void onJsCallShowLoginView(String url, NavigationEventHandler.JsCallParams params) {
        // The exception is raised inside the callback given to safetyUseWebView, so it happens
        // only when that method runs the callback.
        this.safetyUseWebView(this::throwSignListenerMissing);
    }

    private void throwSignListenerMissing(WebView webView) {
        throw new ViewPlusRuntimeException("onJsCallShowLoginView ISignListener is null err");
    }

}
