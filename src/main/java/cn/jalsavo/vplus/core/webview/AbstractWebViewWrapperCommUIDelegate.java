/*
 * Screen that frames an H5 page. Its layout holds the title bar, a pull-to-refresh area, a
 * placeholder and an error panel, and it adds a WebViewDelegateImpl child into
 * fl_web_view_container to own the WebView. As IPageLoadListener it hides the placeholder, ends
 * refreshes or shows the error panel; as ILifeCycleListener it forgets the child when the child's
 * WebView is destroyed. Title-bar settings are kept in fields and pushed to the views by
 * applyTitleBar, so the setters work both before and after the view exists. Calls into the page go
 * through safetyUseWebView, which skips them while no WebView is available.
 */
package cn.jalsavo.vplus.core.webview;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.jalsavo.vplus.core.R;
import cn.jalsavo.vplus.core.activites.AbstractOnTouchMngProxyActivity;
import cn.jalsavo.vplus.core.delegates.AbstractViewPlusDelegate;
import cn.jalsavo.vplus.core.util.log.LoggerProxy;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.JsBridgeCommHandler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;

import java.util.Map;

/**
 * 承载H5页面的通用界面：标题栏（标题、返回、关闭、右侧菜单）、下拉刷新、加载占位页、带重试的错误页；
 * WebView本身由子类 {@link #initWebViewDelegateImpl()} 创建的 {@link WebViewDelegateImpl} 承载。
 * 启动参数：arg_title 标题，arg_url 页面地址。
 */
public abstract class AbstractWebViewWrapperCommUIDelegate extends AbstractViewPlusDelegate
        implements AbstractWebViewDelegate.IPageLoadListener, AbstractWebViewDelegate.ILifeCycleListener,
        AbstractOnTouchMngProxyActivity.OnWebViewTouchedListener {

    /**
     * 标题栏返回、关闭按钮的点击
     */
    public interface OnTitleBarEventListener {
        void onTitleBarBackTap();

        void onTitleBarCloseTap();
    }

    // ========== 由 AbstractWebViewWrapperCommUIDelegate_ViewBinding 绑定 ==========
    public ViewGroup mLLRootContainer;
    public CommonTitleBar mCommonTitleBar;
    public View bottomLine;
    public View mToolBarCloseContainer;
    public View mToolbarBackContainer;
    public ViewGroup mPlaceholderContainer;
    public TextView mErrTextView;
    public ViewGroup mErrContainer;
    public SmartRefreshLayout mSmartRefreshLayout;
    public ViewGroup mTitleBarRightContainer;

    public String mTitle;
    /**
     * Read from arg_url in onCreate and replaced by updateURL.
     */
    public String mURL;
    /**
     * 加载页面时附加的URL参数
     */
    public Map<String, String> mUrlParams;
    /**
     * 是否不按主机白名单限制加载
     */
    public boolean mIgnoreWhiteURL = false;
    /**
     * 标题栏的可见性（View.VISIBLE / View.GONE）
     */
    public int mTitleBarVisibleVal = View.VISIBLE;
    /**
     * Visibility constants that applyTitleBar passes straight to setVisibility; the close button
     * starts hidden.
     */
    public int mBackBtnVisibleVal = View.VISIBLE;
    public int mCloseBtnVisibleVal = View.GONE;
    /**
     * Applied to the refresh layout in onBindView and by setPullRefresh.
     */
    public boolean mPullRefresh = false;

    /**
     * Created in onCreate or in onBindView, depending on isInitWebViewDelegateOnCreate. It becomes
     * null again once its WebView is destroyed, which is why every user checks it.
     */
    protected WebViewDelegateImpl mWebViewDelegateImpl;
    /**
     * 最近一次加载失败的页面，错误页重试时加载
     */
    private String mFailingUrl;
    private OnTitleBarEventListener mTitleBarEventListener;

    /**
     * 创建并配置承载WebView的页面，注册本页面支持的事件
     */
    public abstract WebViewDelegateImpl initWebViewDelegateImpl();

    /**
     * @return 承载WebView的页面是否可滑动返回
     */
    public abstract boolean setWebDelegateSwipeBackEnable();

    /**
     * @return true时在onCreate中创建承载WebView的页面，否则在界面创建后
     */
    public boolean isInitWebViewDelegateOnCreate() {
        return false;
    }

    /**
     * @return 页面加载完成前占位页的可见性
     */
    public int isOpenH5PlaceholderPage() {
        return View.VISIBLE;
    }

    /**
     * @return 加载页面的请求头
     */
    public Map<String, String> getHeaderParams() {
        return null;
    }

    /**
     * @return 加载页面时附加的URL参数
     */
    public Map<String, String> getUrlParams() {
        return mUrlParams;
    }

    /**
     * @return 页面上下滚动的监听，没有时为null
     */
    public AbstractWebViewDelegate.OnScrollChangeListener setOnScrollChangeListener() {
        return null;
    }

    @Override
    public Object setLayout() {
        return R.layout.delegate_web_view_wrapper_comm_ui;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When arguments exist, a missing key gives null and overwrites any title or URL set
        // before onCreate.
        final Bundle args = getArguments();
        if (args != null) {
            mTitle = args.getString("arg_title");
            mURL = args.getString("arg_url");
        }
        if (isInitWebViewDelegateOnCreate()) {
            // Early creation lets callers configure the child before the view exists; it is still
            // added to the layout only in onBindView.
            mWebViewDelegateImpl = initWebViewDelegateImpl();
        }
    }

    @Override
    public void onBindView(@Nullable Bundle savedInstanceState, @NonNull View rootView) {
        // Pushes whatever title-bar state the setters stored before the view existed.
        applyTitleBar();
        mPlaceholderContainer.setVisibility(isOpenH5PlaceholderPage());
        mErrContainer.setVisibility(View.GONE);
        mSmartRefreshLayout.setEnableRefresh(mPullRefresh);
        // A pull reloads the current page; onLoadEnd or onReceivedError stops the refresh
        // animation.
        mSmartRefreshLayout.setOnRefreshListener(refreshLayout -> reloadWebView());
        // 界面重建时承载WebView的页面仍在，不再添加
        if (getChildFragmentManager().findFragmentById(R.id.fl_web_view_container) == null) {
            // Reuses a child made in onCreate; otherwise builds it now.
            if (mWebViewDelegateImpl == null) {
                mWebViewDelegateImpl = initWebViewDelegateImpl();
            }
            // commit runs the transaction later, so the child's view and WebView appear only after
            // it runs. Until then, safetyUseWebView skips its work.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fl_web_view_container, mWebViewDelegateImpl)
                    .commit();
        }
    }

    /**
     * 沉浸式状态栏下移的标题栏
     */
    @Override
    public View titleBar() {
        return mCommonTitleBar;
    }

    /**
     * 用户触摸WebView时告知页面的事件（如隐藏密码键盘）
     */
    @Override
    public void onWebViewTouchedListener(View touchedView) {
        // The event manager belongs to the child and can be null, so both are checked.
        if (mWebViewDelegateImpl != null && mWebViewDelegateImpl.getEventManager() != null) {
            mWebViewDelegateImpl.getEventManager().onWebViewTouched(touchedView);
        }
    }

    // ========== 标题栏 ==========

    public void setTitleBarEventListener(OnTitleBarEventListener listener) {
        this.mTitleBarEventListener = listener;
    }

    /**
     * @param title 标题，为null时不变
     */
    public AbstractWebViewWrapperCommUIDelegate setTitle(String title) {
        // Null keeps the current title, while an empty string clears it.
        if (title != null) {
            mTitle = title;
            applyTitleBar();
        }
        return this;
    }

    public AbstractWebViewWrapperCommUIDelegate setTitleBarVisible(boolean visible) {
        mTitleBarVisibleVal = visible ? View.VISIBLE : View.GONE;
        applyTitleBar();
        return this;
    }

    public AbstractWebViewWrapperCommUIDelegate setBackBtnVisible(boolean visible) {
        mBackBtnVisibleVal = visible ? View.VISIBLE : View.GONE;
        applyTitleBar();
        return this;
    }

    public AbstractWebViewWrapperCommUIDelegate setCloseBtnVisible(boolean visible) {
        mCloseBtnVisibleVal = visible ? View.VISIBLE : View.GONE;
        applyTitleBar();
        return this;
    }

    /**
     * @param pullRefresh 是否可下拉刷新页面
     */
    public AbstractWebViewWrapperCommUIDelegate setPullRefresh(boolean pullRefresh) {
        mPullRefresh = pullRefresh;
        // Before the view exists only the field is set, and onBindView applies it later.
        if (mSmartRefreshLayout != null) {
            mSmartRefreshLayout.setEnableRefresh(pullRefresh);
        }
        return this;
    }

    /**
     * 清空标题栏右侧的自定义菜单，之后由 {@link #addTitleBarRightMenus(JSONArray)} 重新添加
     */
    public AbstractWebViewWrapperCommUIDelegate setAddTitleBarRightMenus() {
        if (mTitleBarRightContainer != null) {
            mTitleBarRightContainer.removeAllViews();
        }
        return this;
    }

    /**
     * 在标题栏右侧添加菜单，每项 {"text":"菜单文字","listener":"点击时调用的H5函数名","color":"#RRGGBB"（可选）}
     */
    public AbstractWebViewWrapperCommUIDelegate addTitleBarRightMenus(JSONArray rightMenusConfig) {
        if (mTitleBarRightContainer == null) {
            return this;
        }
        // Appends to whatever is already there, so calling this twice without
        // setAddTitleBarRightMenus adds the menus twice.
        for (int i = 0; i < rightMenusConfig.size(); i++) {
            final JSONObject menu = rightMenusConfig.getJSONObject(i);
            final String listener = menu.getString("listener");
            final TextView menuView = new TextView(getContext());
            menuView.setText(menu.getString("text"));
            menuView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // A color string Color.parseColor cannot read makes it throw IllegalArgumentException,
            // which ends the loop at that item with the earlier items already added.
            menuView.setTextColor(menu.containsKey("color") ? Color.parseColor(menu.getString("color")) : Color.DKGRAY);
            menuView.setGravity(Gravity.CENTER);
            // 8dp converted to pixels, e.g. 24px at density 3.
            final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            menuView.setPadding(padding, 0, padding, 0);
            // Calls the H5 function named by listener with null data; if the WebView is gone by
            // the time of the click, nothing happens.
            menuView.setOnClickListener(v -> safetyCallH5(listener, null));
            mTitleBarRightContainer.addView(menuView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return this;
    }

    private void applyTitleBar() {
        // Null until ButterKnife binds the view, so setters called earlier only store their
        // fields.
        if (mCommonTitleBar == null) {
            return;
        }
        mCommonTitleBar.getCenterTextView().setText(mTitle);
        mCommonTitleBar.setVisibility(mTitleBarVisibleVal);
        // The divider under the bar follows the bar's visibility.
        bottomLine.setVisibility(mTitleBarVisibleVal);
        mToolbarBackContainer.setVisibility(mBackBtnVisibleVal);
        mToolBarCloseContainer.setVisibility(mCloseBtnVisibleVal);
    }

    /**
     * Order of choice: a registered listener first, then the child's web-history back, then
     * popping this page.
     */
    public void onToolBarBackContainerClick() {
        if (mTitleBarEventListener != null) {
            mTitleBarEventListener.onTitleBarBackTap();
        } else if (mWebViewDelegateImpl != null) {
            // The child's back handler returns at once and posts the work, so the page goes back
            // or closes a moment later.
            mWebViewDelegateImpl.onBackPressedSupport();
        } else {
            pop();
        }
    }

    public void onToolBarCloseContainerClick() {
        // The keyboard is hidden before leaving, so it does not stay open over the page that is
        // shown next.
        hideSoftInput();
        if (mTitleBarEventListener != null) {
            mTitleBarEventListener.onTitleBarCloseTap();
        } else {
            popToRoot();
        }
    }

    /**
     * 返回键与标题栏返回按钮相同
     */
    @Override
    public boolean onBackPressedSupport() {
        // Always consumed, so the activity never handles back while this page is on top.
        onToolBarBackContainerClick();
        return true;
    }

    // ========== 页面与WebView ==========

    public String getURL() {
        return mURL;
    }

    /**
     * 改为加载url
     */
    public void updateURL(String url) {
        // Stored even without a child, so getURL reports it; only an existing child loads it right
        // away.
        mURL = url;
        if (mWebViewDelegateImpl != null) {
            mWebViewDelegateImpl.loadUrl(url);
        }
    }

    /**
     * WebView可用时才执行
     */
    public void safetyUseWebView(AbstractWebViewDelegate.IWebViewUser user) {
        // Needs both the child and an available WebView. Between the child's onDestroyView and
        // onDestroy, the child exists but its WebView is unavailable.
        final WebView webView = mWebViewDelegateImpl == null ? null : mWebViewDelegateImpl.getWebViewOrNull();
        if (webView != null) {
            user.use(webView);
        }
    }

    /**
     * WebView可用时调用H5的函数 function(data)
     */
    public void safetyCallH5(String function, String data) {
        // function and data are passed unchanged to JsBridgeCommHandler.callJs.
        safetyUseWebView(webView -> JsBridgeCommHandler.callJs(webView, function, data));
    }

    private void reloadWebView() {
        if (mWebViewDelegateImpl != null) {
            mWebViewDelegateImpl.reload();
        }
    }

    /**
     * 错误页的重试：隐藏错误页并重新加载加载失败的页面
     */
    public void onErrRefreshBtnTap() {
        mErrContainer.setVisibility(View.GONE);
        // Retries the exact URL that failed, which can differ from mURL after navigation; when
        // there is none, it reloads the current page.
        if (mFailingUrl != null && mWebViewDelegateImpl != null) {
            mWebViewDelegateImpl.loadUrl(mFailingUrl);
        } else {
            reloadWebView();
        }
    }

    @Override
    public void onLoadStart(WebView webView, String url) {
        LoggerProxy.i("开始加载页面 %s", url);
    }

    @Override
    public void onLoadEnd(WebView webView, String url) {
        // The null checks cover callbacks that arrive before the view is bound.
        if (mSmartRefreshLayout != null) {
            mSmartRefreshLayout.finishRefresh();
        }
        if (mPlaceholderContainer != null) {
            mPlaceholderContainer.setVisibility(View.GONE);
        }
    }

    /**
     * 页面加载失败时显示错误页，点击重试
     */
    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        LoggerProxy.w("页面加载失败 %s %s %s", errorCode, description, failingUrl);
        if (mErrContainer == null) {
            return;
        }
        // Remembered for onErrRefreshBtnTap.
        mFailingUrl = failingUrl;
        mErrTextView.setText(getString(R.string.view_plus_web_page_error, description, errorCode));
        mErrContainer.setVisibility(View.VISIBLE);
        // The error panel replaces the placeholder, and any refresh animation is stopped.
        mPlaceholderContainer.setVisibility(View.GONE);
        mSmartRefreshLayout.finishRefresh();
    }

    /**
     * WebView销毁后不再使用它
     */
    @Override
    public void onWebViewDelegateDestroy(WebView webView) {
        // Once the child is forgotten, title-bar back pops this page and safetyUseWebView does
        // nothing.
        mWebViewDelegateImpl = null;
    }
}
