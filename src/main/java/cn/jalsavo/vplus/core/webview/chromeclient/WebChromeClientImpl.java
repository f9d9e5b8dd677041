/*
 * Forwards page console messages to a listener and answers the page's file inputs by opening an
 * image gallery picker. The pending file callback sits in a static field because the picker's
 * result arrives in the host activity's onActivityResult. That method is expected to pass the
 * chosen URIs to uploadMessageAboveL. Only one selection is kept pending at a time.
 */
package cn.jalsavo.vplus.core.webview.chromeclient;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.jalsavo.vplus.core.app.ViewPlus;
import cn.jalsavo.vplus.core.webview.IWebViewConsoleMessage;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.app.PictureAppMaster;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;

/**
 * 页面控制台消息交给监听者；页面的文件选择打开相册（请求码188），
 * 结果由宿主Activity的onActivityResult交回这里保存的回调
 */
public class WebChromeClientImpl extends WebChromeClient {

    /**
     * Android 5.0 及以上页面文件选择的回调
     */
    public static ValueCallback<Uri[]> uploadMessageAboveL;

    /**
     * Android 5.0 以下页面文件选择的回调
     */
    public static ValueCallback<Uri> uploadMessage;

    /**
     * May be null, in which case messages only get the default WebChromeClient handling.
     */
    private final IWebViewConsoleMessage mConsoleMessage;

    public WebChromeClientImpl(IWebViewConsoleMessage consoleMessage) {
        this.mConsoleMessage = consoleMessage;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (mConsoleMessage != null) {
            mConsoleMessage.onConsoleMessage(consoleMessage);
        }
        // The base class's result is returned, so forwarding to the listener does not change how
        // the WebView itself treats the message.
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // The WebView's context may wrap the activity. If no activity is found, false is returned
        // so the WebView knows no chooser was shown.
        final Activity activity = findActivity(webView.getContext());
        if (activity == null) {
            return false;
        }
        // 上一次未完成的选择先以取消结束，WebView才会再次发起选择
        if (uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(null);
        }
        uploadMessageAboveL = filePathCallback;
        // Multiple selection is used only when the page's input asks for multiple files; null
        // params mean single selection.
        final boolean multiple = fileChooserParams != null && fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
        ViewPlus.getConfigurator().withStartOtherActivity(true);
        PictureSelector.create(activity)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(PictureAppMaster.getInstance().getPictureSelectorEngine().createEngine())
                .selectionMode(multiple ? PictureConfig.MULTIPLE : PictureConfig.SINGLE)
                .forResult(PictureConfig.CHOOSE_REQUEST);
        return true;
    }

    private static Activity findActivity(Context context) {
        // Walks the chain of base contexts until an Activity appears; a context that is not a
        // wrapper ends the search with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
