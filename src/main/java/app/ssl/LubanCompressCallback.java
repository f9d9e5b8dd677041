/*
 * Handles one step of a chain that compresses a list of images one at a time through Luban. Each
 * instance covers a single index. On success it records the compressed path in the shared params
 * object under phoneImg plus the index. It then asks PhotoAlbumUtils.compressImage to start the
 * next index with the same params, list and callback. After the last image it either zips all
 * recorded files, for the showZipSize action, or passes params to the JsonCallback; an error stops
 * the chain and reports to the page through the JS bridge.
 */
package app.ssl;

import android.app.Activity;
import android.os.Environment;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import app.webview.delegate.PhotoAlbumUtils;

import cn.jalsavo.vplus.core.util.log.LoggerProxy;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.JsBridgeCommHandler;

import com.alibaba.fastjson.JSONObject;
import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.util.List;

import top.zibin.luban.OnCompressListener;

/**
 * Luban 图片压缩回调, 逐个处理图片文件
 */
public class LubanCompressCallback implements OnCompressListener {

    /**
     * Shared by every step of the chain, this object gains one entry per compressed image.
     */
    public final JSONObject params;
    /**
     * Zero-based position of this step in files, and also the suffix of its phoneImg key.
     */
    public final int index;
    public final @NonNull List files;
    // todo-dev 需要考虑activity是否有可能被回收
    public final Activity activity;
    public final WebView webView;
    public final JsonCallback callback;
    public final String action;

    /**
     * @param params   保存各图片路径的结果对象
     * @param index    当前处理的图片下标
     * @param files    待处理的图片列表
     * @param webView  用于回调的webview
     * @param action   来源于h5 bridge的key
     * @param callback 全部处理完成后的回调
     */
    public LubanCompressCallback(JSONObject params, int index, @NonNull List files, Activity activity, WebView webView, String action, JsonCallback callback) {

        this.params = params;
        this.index = index;
        this.files = files;
        this.activity = activity;

        this.webView = webView;
        this.action = action;
        this.callback = callback;
    }

    @Override
    public void onError(Throwable e) {
        // After an error no further image is processed: the page gets the error under the same
        // bridge key, as {"err": ...}, instead of the callback.
        LoggerProxy.e(e, "TODO 出现了意想不到的情况了 luBanImage");
        // 当压缩过程出现问题时调用
        JSONObject err = new JSONObject();
        // e.getMessage() may be null, in which case String.format writes the text null inside the
        // brackets.
        err.put("err", String.format("选择图片出错[%s]", e.getMessage()));
        JsBridgeCommHandler.callJs(webView, action, err.toJSONString());
    }

    @Override
    public void onSuccess(File file) {
        // 压缩成功后调用，返回压缩后的图片文件
        params.put("phoneImg" + index, file.getPath());
        // Each success overwrites this Hawk entry, so after the chain it holds the path of the
        // last compressed image.
        Hawk.put("handheld_id_card", file.getPath());
        // 递归处理下一张
        int nextIndex = index + 1;
        // Example with three files: steps 0 and 1 start the next index, and step 2 falls through
        // to the final branch.
        if (nextIndex < files.size()) {
            PhotoAlbumUtils.compressImage(activity, nextIndex, files, webView, action, params, callback);
        } else {
            if ("showZipSize".equals(action)) {
                // 压缩ZIP包
                int count = files.size();
                // Any zip already at this path is deleted below before the new one is written.
                String zipPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "zipimage.zip";
                File[] tempFile = new File[count];
                for (int i = 0; i < tempFile.length; i++) {
                    // Reads the paths back in list order, phoneImg0 up to phoneImg(count-1), which
                    // the earlier steps have stored.
                    String path = params.getString("phoneImg" + i);
                    tempFile[i] = new File(path);
                }
                File zipFile = new File(zipPath);
                if (zipFile.exists()) {
                    zipFile.delete();
                }
                PhotoAlbumUtils.zipFiles(tempFile, zipPath,webView);
            } else {
                // 全部处理完成后回调结果
                callback.onResult(params);
            }
        }
    }

    @Override
    public void onStart() {
        // 压缩开始前调用
    }
}
