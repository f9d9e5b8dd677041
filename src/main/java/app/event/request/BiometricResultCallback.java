/*
 * Reports a fixed error, code 555555 with the message 用户点击返回, to the H5 page whenever the
 * recognition library calls result. It sends this through JsBridgeCommHandler.callJs, using the
 * handler's current WebView and the callback name given at construction.
 */
package app.event.request;

import cn.jalsavo.vplus.core.webview.event.model.EventResData;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.JsBridgeCommHandler;

import com.melvitix.biometricsandocrlib.callback.ResultCallBack;

import java.util.HashMap;

/**
 * 识别结果回调，统一向H5返回“用户点击返回”的错误
 */
public class BiometricResultCallback implements ResultCallBack {
    public final ScanActionHandler event;
    public final String callbackName;

    /**
     * @param event        事件处理器
     * @param callbackName 接收结果的H5回调函数名
     */
    public BiometricResultCallback(ScanActionHandler event, String callbackName) {
        this.event = event;
        this.callbackName = callbackName;
    }

    @Override
    public void result(boolean isSuccess, boolean isCancel, String error,
                       double similarity, int livingResult, byte[] imageResult,
                       HashMap<Integer, byte[]> allImageResult) {
        // Every argument, including isSuccess and similarity, is ignored, so even a successful
        // recognition reaches the page as this same error.
        JsBridgeCommHandler.callJs(
                event.getWebViewOrNull(),
                callbackName,
                EventResData.error("555555", "用户点击返回").toJson()
        );
    }
}
