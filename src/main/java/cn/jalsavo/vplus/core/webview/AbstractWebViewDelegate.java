/*
 * Fragment that owns one WebView for its wrapper page. setLayout calls initWebView and uses the
 * WebView itself as the content. onBindView marks the WebView available and hands it to
 * onWebViewReady. Pause and resume are passed to the WebView only while it is available.
 * mIsWebViewAvailable is the gate: getWebViewOrNull and the lifecycle forwards check it, and it
 * turns false when the view is destroyed, before onDestroy tears the WebView down. Back presses
 * step back in the web history or pop the wrapper page.
 */
package cn.jalsavo.vplus.core.webview;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.jalsavo.vplus.core.delegates.AbstractViewPlusDelegate;
import cn.jalsavo.vplus.core.delegates.BaseDelegate;
import cn.jalsavo.vplus.core.webview.event.IEventManager;

/**
 * 承载WebView的页面：创建WebView并随页面的生命周期暂停、恢复与销毁它。
 * 它作为子页面放在 {@link AbstractWebViewWrapperCommUIDelegate} 中，由后者提供标题栏、错误页等界面。
 */
public abstract class AbstractWebViewDelegate extends BaseDelegate {

    /**
     * 页面上下滚动
     */
    public interface OnScrollChangeListener {
        void onScrollChange(WebView webView, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    /**
     * 使用可用的WebView
     */
    public interface IWebViewUser {
        void use(WebView webView);
    }

    /**
     * 页面加载的过程
     */
    public interface IPageLoadListener {
        void onLoadStart(WebView webView, String url);

        void onLoadEnd(WebView webView, String url);

        /**
         * 页面（主框架）加载失败
         */
        void onReceivedError(WebView webView, int errorCode, String description, String failingUrl);

        /**
         * 资源返回http错误状态时，是否按页面加载失败处理
         */
        boolean isHandlerOnReceivedErrorRes(Uri uri);
    }

    /**
     * WebView的生命周期
     */
    public interface ILifeCycleListener {
        void onWebViewDelegateDestroy(WebView webView);
    }

    private WebView mWebView;
    /**
     * True only between onBindView and onDestroyView; mWebView itself can still be non-null
     * outside that window.
     */
    private boolean mIsWebViewAvailable = false;
    private AbstractViewPlusDelegate mTopDelegate;
    /**
     * Used by back handling: when it is null and the web history is empty, a back press does
     * nothing.
     */
    private AbstractWebViewWrapperCommUIDelegate mWrapperDelegate;
    protected IEventManager mEventManager;
    protected ILifeCycleListener mLifeCycleListener;

    /**
     * 创建并配置WebView
     */
    protected abstract WebView initWebView();

    /**
     * WebView创建好后加载页面
     */
    protected abstract void onWebViewReady(WebView webView);

    @Override
    public Object setLayout() {
        mWebView = initWebView();
        // The WebView is the page's whole content, and BaseDelegate wraps it for swipe-back.
        return mWebView;
    }

    @Override
    public void onBindView(@Nullable Bundle savedInstanceState, @NonNull View rootView) {
        // Set before onWebViewReady so that code run from there can already use getWebViewOrNull.
        mIsWebViewAvailable = true;
        onWebViewReady(mWebView);
    }

    public WebView getWebView() {
        return mWebView;
    }

    /**
     * @return WebView可用时为WebView，尚未创建或已销毁时为null
     */
    public WebView getWebViewOrNull() {
        return mIsWebViewAvailable ? mWebView : null;
    }

    public boolean isWebViewAvailable() {
        return mIsWebViewAvailable;
    }

    public AbstractViewPlusDelegate getTopDelegate() {
        return mTopDelegate;
    }

    public AbstractWebViewDelegate setTopDelegate(AbstractViewPlusDelegate topDelegate) {
        this.mTopDelegate = topDelegate;
        return this;
    }

    public AbstractWebViewWrapperCommUIDelegate getWrapperDelegate() {
        return mWrapperDelegate;
    }

    public AbstractWebViewDelegate setWrapperDelegate(AbstractWebViewWrapperCommUIDelegate wrapperDelegate) {
        this.mWrapperDelegate = wrapperDelegate;
        return this;
    }

    public IEventManager getEventManager() {
        return mEventManager;
    }

    /**
     * H5的后退：网页有历史时后退一页，否则关闭所在的页面；在主线程执行
     */
    @Override
    public boolean onBackPressedSupport() {
        // Returns true at once, so the activity never handles this back press itself; the actual
        // step runs later from the posted runnable.
        post(this::goBackOrPop);
        return true;
    }

    private void goBackOrPop() {
        final WebView webView = getWebViewOrNull();
        // With no history left, e.g. on the first page, this closes the wrapper rather than only
        // this child, which removes the whole H5 screen.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (mWrapperDelegate != null) {
            mWrapperDelegate.pop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mIsWebViewAvailable) {
            mWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        // The event manager hears the pause before the WebView is paused, and both happen before
        // super.
        if (mEventManager != null) {
            mEventManager.onWebDelegatePause();
        }
        if (mIsWebViewAvailable) {
            mWebView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Cleared before super, so nothing between now and onDestroy uses a WebView whose view is
        // gone.
        mIsWebViewAvailable = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The listener is told first, while the WebView is still intact. removeAllViews detaches
        // the WebView's children before destroy, and setting mWebView to null keeps a second pass
        // from destroying it again.
        if (mWebView != null) {
            if (mLifeCycleListener != null) {
                mLifeCycleListener.onWebViewDelegateDestroy(mWebView);
            }
            if (mEventManager != null) {
                mEventManager.onWebDelegateDestroy();
            }
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
}
