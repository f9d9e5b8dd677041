/*
 * Routes activity results back to the web page shown in the top MainWebDelegate fragment. Picked
 * photos are turned into a list of paths and fed into the Luban compression chain starting at
 * index 0. The chain's JSON result or error goes back to the page through the JS bridge under the
 * listener key. File-chooser results are delivered to the pending WebChromeClientImpl upload
 * callback that matches the Android version, and a page flow the user backs out of is reported to
 * the page as code 555555.
 */
package app.ssl;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;

import app.event.EventResponse;
import app.webview.delegate.MainWebDelegate;
import app.webview.delegate.PhotoAlbumUtils;

import cn.jalsavo.vplus.core.activites.AbstractOnTouchMngProxyActivity;
import cn.jalsavo.vplus.core.util.log.LoggerProxy;
import cn.jalsavo.vplus.core.webview.AbstractWebViewWrapperCommUIDelegate;
import cn.jalsavo.vplus.core.webview.chromeclient.WebChromeClientImpl;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.JsBridgeCommHandler;

import com.alibaba.fastjson.JSONObject;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

public class WebUploadHelper {

    /**
     * Returns null when the top fragment is not a MainWebDelegate, and each handler using it then
     * does nothing.
     */
    public static MainWebDelegate getChooserFragment(@NonNull AbstractOnTouchMngProxyActivity activity) {
        SupportFragment topFragment = (SupportFragment)activity.getTopFragment();
        if (topFragment instanceof MainWebDelegate) {
            return ((MainWebDelegate)topFragment);
        }
        return null;
    }

    public static void handlePhotoResult(@NonNull AbstractOnTouchMngProxyActivity activity, Intent data, String listener) {
        final AbstractWebViewWrapperCommUIDelegate webWrapper = getChooserFragment(activity);
        if (null == webWrapper) {
            return;
        }

        List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
        // Prefers the picker's compressed copy when there is one, otherwise the original path,
        // keeping selection order.
        List<String> selectFileList = new ArrayList(); // 这个list就是最终需要压缩的图片了
        for (LocalMedia localMedia : selectList) {
            if (localMedia.isCompressed()) {
                selectFileList.add(localMedia.getCompressPath());
            } else {
                selectFileList.add(localMedia.getPath());
            }
        }

        webWrapper.safetyUseWebView(wv -> {
            try {
                // Starts at index 0 with an empty JSONObject that the chain fills with phoneImg
                // keys.
                PhotoAlbumUtils.compressImage(activity, 0, selectFileList, wv, listener,
                        new JSONObject(), (params) -> {
                            // showZipSize results are not sent here, because LubanCompressCallback
                            // handles that action by zipping instead of calling back.
                            if (!"showZipSize".equals(listener)) {
                                JsBridgeCommHandler.callJs(wv, listener, params.toJSONString());
                            }
                        });
            } catch (Exception e) {
                // Only exceptions thrown while starting the chain land here; later compression
                // errors go through LubanCompressCallback.onError with the same err shape.
                LoggerProxy.e(e, "onActivityResult PhotoAlbumUtils.fileToBase64One ERR");
                JSONObject err = new JSONObject();
                err.put("err", String.format("选择图片出错[%s]", e.getMessage()));
                JsBridgeCommHandler.callJs(wv, listener, err.toJSONString());
            }
        });
    }

    public static void handleFileChooserResult(Intent data) {
        // Stays null when data is null, and passing null to the WebView callback ends the chooser
        // request without a file.
        Uri[] results = null;

        // Check that the response is a good one
        Uri uri = null;
        if (data != null) {
            List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
            results = new Uri[selectList.size()];
            for (int i = 0; i < selectList.size(); i++) {
                // Each picked item's original path becomes a file Uri, in selection order.
                uri = Uri.fromFile(new File(selectList.get(i).getPath()));
                results[i] = uri;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Android 5.0 及以上
            ValueCallback uploadMessageAboveL = WebChromeClientImpl.uploadMessageAboveL;
            if (uploadMessageAboveL == null) {
                return;
            }
            uploadMessageAboveL.onReceiveValue(results);
            // Cleared after use so the stored callback is answered once and a later chooser
            // request starts fresh.
            WebChromeClientImpl.uploadMessageAboveL = null;
        } else {
            // 这里是为了兼容5.0以下
            if (WebChromeClientImpl.uploadMessage == null) {
                return;
            }
            if (null != results) {
                // The older single-file callback gets only the first selection.
                WebChromeClientImpl.uploadMessage.onReceiveValue(results[0]);
            } else {
                WebChromeClientImpl.uploadMessage.onReceiveValue(null);
            }
            WebChromeClientImpl.uploadMessage = null;
        }
    }

    public static void handleListenerResult(@NonNull AbstractOnTouchMngProxyActivity activity, Intent data) {
        if (null != data) {
            String key = data.getStringExtra("listener");
            final AbstractWebViewWrapperCommUIDelegate webWrapper = getChooserFragment(activity);
            if (null != webWrapper) {
                webWrapper.safetyUseWebView(wv -> {
                    // Tells the page, under the listener key taken from the intent, that the user
                    // went back, with code 555555.
                    JsBridgeCommHandler.callJs(wv, key, EventResponse.of("555555", "用户点击返回").toJson());
                });
            }
        }
    }
}
