/*
 * Provides the shared base for the WebView page containers: it names itself as the root class,
 * decides which failed loads show the error page, turns event results into the JSON reply for the
 * H5 page, and leaves the page after hiding the soft keyboard. Subclasses build the actual WebView
 * setup. The post-based exit helpers queue the hide step and then either pop the page or finish
 * the host activity.
 */
package app.webview.delegate;

import app.event.EventResponse;
import app.event.request.NavigationEventHandler;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import cn.jalsavo.vplus.core.delegates.BaseDelegate;
import cn.jalsavo.vplus.core.util.network.HttpAdjectiveUtil;
import cn.jalsavo.vplus.core.webview.AbstractWebViewWrapperCommUIDelegate;
import cn.jalsavo.vplus.core.webview.event.model.EventParams;
import cn.jalsavo.vplus.core.webview.event.model.EventResData;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.context.ViewPlusContextWebInterface;

/**
 * WebView 包装页面的公共基类
 */
public abstract class BaseWebDelegate extends AbstractWebViewWrapperCommUIDelegate implements NavigationEventHandler.BackListener, ViewPlusContextWebInterface.IJsBridgeHandler {

    /**
     * Every subclass reports this base class as its root class, so they all share one root type.
     */
    @Override
    public Class<? extends BaseDelegate> getRootClazz() {
        return BaseWebDelegate.class;
    }

    /**
     * 当webview加载url的过程中，收到http error状态的通知时，是否使用错误处理页面
     * 只有非媒体、非js、非css的http(s)资源才使用错误处理页面
     *
     * @param uri
     */
    @Override
    public boolean isHandlerOnReceivedErrorRes(Uri uri) {
        // Only http(s) URLs can get the error page, and those that HttpAdjectiveUtil marks as
        // media, script or stylesheet return false. Any exception from these checks is swallowed
        // and ends in false, including a null uri failing on toString().
        try {
            if (HttpAdjectiveUtil.isHttpOrHttpsUrl(uri.toString())) {
                if (HttpAdjectiveUtil.isMediaRes(uri)
                        || HttpAdjectiveUtil.isJsRes(uri)
                        || HttpAdjectiveUtil.isCSSRes(uri)) {
                    return false;
                } else {
                    return true;
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Swipe-back is off by default; MainWebDelegate returns the same value.
     */
    @Override
    public boolean setWebDelegateSwipeBackEnable() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * The keyboard is hidden before the activity finishes, so it is not left open over the closing
     * screen.
     */
    private void hideSoftInputAndFinish() {
        hideSoftInput();
        _mActivity.finish();
    }

    private void hideSoftInputAndPop() {
        hideSoftInput();
        pop();
    }

    /**
     * 将事件处理后的结果整理成h5需要的格式，并组装为json字符串返回给webview
     *
     * @param data   事件处理后的原始返回
     * @param params 事件请求的原始参数
     * @return 返回给H5的json字符串
     */
    @Override
    public String onRespH5(EventResData data, EventParams params) {
        // Only code, message and data map are copied into the reply; params is not read.
        EventResponse eventResponse = new EventResponse();
        eventResponse.setCode(data.getCode());
        eventResponse.setMsg(data.getMsg());
        eventResponse.setDataMap(data.getDataMap());
        return eventResponse.toJson();
    }

    @Override
    public String onJsCallInterceptor(EventParams eventParams) {
        return null;
    }

    /**
     * 通过post隐藏软键盘并出栈
     *
     * @param view
     */
    public void postHideAndPop(WebView view) {
        // The view argument is not used; the work is posted rather than run at once.
        post(this::hideSoftInputAndPop);
    }

    /**
     * 通过post隐藏软键盘并结束当前activity
     */
    public void postHideAndFinish() {
        post(this::hideSoftInputAndFinish);
    }

}
