/*
 * Receives the result of compressing a saved face photo, reads the compressed file into memory and
 * passes the bytes to ScanActionHandler.uploadFaceImage, along with the request parameters and JS
 * callback name it was built with. LivessResultSaver creates one instance per photo and passes the
 * uncompressed file as sourceFile. That file is deleted both after the upload has been started and
 * when compression fails.
 */
package app.event.request;

import android.app.Activity;

import app.event.EventResponse;

import cn.jalsavo.vplus.core.ui.dialog.DialogUtil;
import cn.jalsavo.vplus.core.util.base64.Base64Util;
import cn.jalsavo.vplus.core.util.log.LoggerProxy;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.JsBridgeCommHandler;

import com.melvitix.ynrcc.openapi.exception.OpenApiException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import top.zibin.luban.OnCompressListener;

public class ImageCompressListener implements OnCompressListener {

    public final ScanActionHandler handler;
    public final Activity activity;
    public final HashMap<String, String> params;
    public final String callbackName;
    /**
     * The uncompressed photo written by LivessResultSaver; it is deleted in onSuccess and again in
     * onError.
     */
    public final File sourceFile;

    public ImageCompressListener(ScanActionHandler handler, Activity activity, HashMap<String, String> params, String callbackName, File sourceFile) {
        this.handler = handler;
        this.activity = activity;
        this.params = params;
        this.callbackName = callbackName;
        this.sourceFile = sourceFile;
    }

    @Override
    public void onStart() {

    }

    /**
     * Copies the file in 1000-byte chunks until read returns -1. A read failure is only logged and
     * leaves bytes null, which shows the face-scan failure dialog instead of uploading. Any
     * exception thrown later, including from the upload call, is passed to onError.
     */
    @Override
    public void onSuccess(File file) {
        try {
            // 读取文件转byte
            File imgFile = new File(file.getPath());
            byte[] bytes = null;
            try {
                FileInputStream fis = new FileInputStream(imgFile);
                ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
                byte[] b = new byte[1000];
                int n;
                while ((n = fis.read(b)) != -1) {
                    bos.write(b, 0, n);
                }
                fis.close();
                bytes = bos.toByteArray();
                bos.close();
            } catch (Exception e) {
                LoggerProxy.e(e, e.getMessage());
            }

            if (bytes != null) {
                // 上传数据
                handler.uploadFaceImage(activity, params, bytes, callbackName);
            } else {
                // 用户人脸照片读取错误
                DialogUtil.showMaterialDialog(activity, OpenApiException.ERR.SCAN_FACE_FAILED.getMessage(), false, null, null);
            }

            // Deleting here is possible because uploadFaceImage has already Base64-encoded the
            // bytes into params before it returns, so neither file is read again.
            if (file.exists()) {
                file.delete();
            }
            if (sourceFile.exists()) {
                sourceFile.delete();
            }
        } catch (Exception e) {
            onError(e);
        }
    }

    /**
     * Besides the dialog, the page callback receives an EventResponse whose message is the Base64
     * of the face-scan failure text. Only sourceFile is deleted on this path.
     */
    @Override
    public void onError(Throwable e) {
        // 人脸照片压缩或上传前出错：提示用户，告知H5，并删除临时的人脸照片
        LoggerProxy.e(e, e.getMessage());
        DialogUtil.showMaterialDialog(activity, OpenApiException.ERR.SCAN_FACE_FAILED.getMessage(), false, null, null);
        JsBridgeCommHandler.callJs(handler.getWebViewOrNull(), callbackName,
                EventResponse.of("", Base64Util.base64EncodeToStr(OpenApiException.ERR.SCAN_FACE_FAILED.getMessage())).toJson());
        if (sourceFile.exists()) {
            sourceFile.delete();
        }
    }
}
