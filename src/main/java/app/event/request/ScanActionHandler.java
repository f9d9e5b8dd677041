/*
 * Handles the bridge actions for card scanning, face liveness checks and page screenshots on
 * behalf of a WebView page. doAction maps an action name to a handler that starts the work and
 * returns success at once. The real outcome reaches the page later through
 * JsBridgeCommHandler.callJs, using the listener name the page supplied. Card scans first hand the
 * callback name to the host through the two listener interfaces, then launch OCR activities for a
 * result. Face checks run camera and storage permission prompts and start the liveness SDK, whose
 * result returns through LivessResultSaver and ImageCompressListener into uploadFaceImage.
 * Screenshots stitch successive viewport captures into one bitmap and save it to external storage
 * and the album.
 */
package app.event.request;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import app.event.EventResponse;
import app.webview.delegate.PhotoAlbumUtils;

import http.GetRequest;
import http.HttpClient;

import cn.jalsavo.vplus.core.app.ViewPlus;
import cn.jalsavo.vplus.core.ui.dialog.DialogUtil;
import cn.jalsavo.vplus.core.ui.loader.LoaderCreatorProxy;
import cn.jalsavo.vplus.core.util.base64.Base64Util;
import cn.jalsavo.vplus.core.util.log.LoggerProxy;
import cn.jalsavo.vplus.core.util.ui.ViewUtil;
import cn.jalsavo.vplus.core.webview.event.BaseEvent;
import cn.jalsavo.vplus.core.webview.event.model.EventParams;
import cn.jalsavo.vplus.core.webview.event.model.EventResData;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.JsBridgeCommHandler;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.exception.JSBridgeException;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ToastUtils;
import com.melvitix.biometricsandocrlib.activity.Bulider;
import com.melvitix.biometricsandocrlib.activity.CloudwalkBankCardOCRActivity;
import com.melvitix.biometricsandocrlib.activity.LiveStartActivity;
import com.melvitix.biometricsandocrlib.activity.OcrCameraActivity;
import com.melvitix.biometricsandocrlib.util.Base64Utils;
import com.melvitix.biometricsandocrlib.util.FileUtil;
import com.melvitix.biometricsandocrlib.util.ImgUtil;
import com.melvitix.ynrcc.openapi.exception.OpenApiException;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import kotlin.Unit;

public class ScanActionHandler extends BaseEvent {
    /**
     * scanBankCard calls this with the JS callback name before checking permission, so the host
     * receives the name even if the scan never starts.
     */
    public interface BankCardScanListener {
        void onBankCardScan(String listener);
    }

    /**
     * Same role for ID-card scans, called by scanIdCard.
     */
    public interface IdCardScanListener {
        void onIdCardScan(String listener);
    }

    public final BankCardScanListener bankCardListener;
    public final IdCardScanListener idCardListener;
    /**
     * Formats the date segment of each face check's photo directory in startFaceCheck; being
     * static, it is shared by every instance.
     */
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("");

    public ScanActionHandler(BankCardScanListener bankCardListener, IdCardScanListener idCardListener) {
        this.bankCardListener = bankCardListener;
        this.idCardListener = idCardListener;
    }

    /**
     * The Disposable returned by subscribe is not kept, which is what the CheckResult suppression
     * covers.
     */
    @SuppressLint("CheckResult")
    public final void uploadFaceImage(Activity activity, HashMap<String, String> params, byte[] bytes, String callbackName) {
        // The Base64 photo is written into the caller's map, so params changes in place and is
        // then sent whole as request parameters.
        String faceImageBase64 = Base64Utils.encode(bytes);
        params.put("phoneUploadPhoto", faceImageBase64);
        KProgressHUD loader = LoaderCreatorProxy.showLoadingSigle(activity, "");
        if (null != loader) {
            loader.show();
        }

        // The key string joins ctfname, ctftype and the Base64 photo in a fixed order and is
        // passed through ImgUtil.md5 into the "key" parameter. Changing the order or the encoding
        // of any piece changes the resulting hash.
        final String key = new StringBuffer()
                .append("ctfname=").append(params.get("ctfname"))
                .append("").append(params.get(""))
                .append("&ctftype=").append(params.get("ctftype"))
                .append("&phoneUploadPhoto=").append(faceImageBase64)
                .append("&").append("")
                .toString();
        final String md5Key = ImgUtil.md5(key);
        params.put("key", md5Key);

        // Both subscribe branches dismiss the loader first. On success the server's JSON goes
        // unchanged to the page callback. On failure the page gets an EventResponse whose message
        // is the Base64 of the throwable's message.
        GetRequest request = HttpClient.get("CheckFaceAndReg.do");
        request.param.addAll(params);
        request.execute(JSONObject.class).subscribe(check -> {
                    if (null != loader) {
                        loader.dismiss();
                    }

                    JsBridgeCommHandler.callJs(getWebViewOrNull(), callbackName, check.toJSONString());
                },
                (Throwable throwable) -> {
                    if (null != loader) {
                        loader.dismiss();
                    }
                    JsBridgeCommHandler.callJs(getWebViewOrNull(), callbackName, EventResponse.of("", Base64Util.base64EncodeToStr(throwable.getMessage())).toJson());
                });
    }

    /**
     * Builds a full-page image by scrolling the WebView one viewport at a time and stacking each
     * capture onto the image built so far. targetHeight is the content height times the zoom
     * scale. For example, a 1000 px view with no padding showing 1200 content units at scale 2
     * gives 2400. The loop then runs twice: a full step of 1000 reaching 2000, then a final step
     * of 400 reaching 2400.
     */
    public static void captureWebViewScreenshot(Activity activity, final WebView webView, final String jsCallback) {
        int viewHeight = 0;
        Bitmap finalBitmap = null;
        Bitmap bitmap = null;
        int curY = 0;
        int targetHeight = 0;
        float scale = 1;
        // Capturing starts from the top, and the scrollbar is hidden so it is not drawn into the
        // captures. Both are restored after the loop.
        webView.scrollTo(0, 0);
        webView.buildDrawingCache(true);
        webView.setDrawingCacheEnabled(true);
        // 设置滚动条不显示
        webView.setVerticalScrollBarEnabled(false);
        bitmap = PhotoAlbumUtils.captureView(webView);
        viewHeight = webView.getHeight();
        scale = webView.getScale();
        // If the content fits within the view, the loop is skipped and the single first capture is
        // saved as is.
        targetHeight = (int) (webView.getContentHeight() * scale);
        int nowHeight = viewHeight;
        int viewWidth = 0;
        // The stitched bitmap is as wide as the display rather than the WebView; viewWidth is only
        // used inside this branch.
        if (targetHeight > viewHeight) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point point = new Point();
                ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getSize(point);
                viewWidth = point.x;
            } else {
                viewWidth = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getWidth();
            }
            // changeHeight is how far each intermediate step scrolls: the visible height minus the
            // vertical padding.
            int changeHeight = viewHeight - webView.getPaddingTop()
                    - webView.getPaddingBottom();
            do {
                // Last step: scroll only by what remains. The view is then re-measured and laid
                // out at its current size before the drawing cache is copied, so the final piece
                // has the view's measured dimensions.
                if ((targetHeight - nowHeight) <= changeHeight) {
                    int b = targetHeight - nowHeight;
                    webView.scrollBy(0, b);
                    nowHeight = nowHeight + b;
                    webView.setDrawingCacheEnabled(true);
                    webView.buildDrawingCache();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                                webView.getWidth(), View.MeasureSpec.EXACTLY);
                        int heightSpec = View.MeasureSpec.makeMeasureSpec(
                                webView.getHeight(), View.MeasureSpec.EXACTLY);
                        webView.measure(widthSpec, heightSpec);
                        webView.layout((int) webView.getX(), (int) webView.getY(),
                                (int) webView.getX() + webView.getMeasuredWidth(),
                                (int) webView.getY() + webView.getMeasuredHeight());
                    } else {
                        webView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        webView.layout(0, 0, webView.getMeasuredWidth(), webView
                                .getMeasuredHeight());
                    }
                    // 测量后在New一个图片
                    finalBitmap = Bitmap.createBitmap(webView
                            .getDrawingCache(), 0, 0, webView.getMeasuredWidth(), webView
                            .getMeasuredHeight());
                    webView.setDrawingCacheEnabled(false);
                    webView.destroyDrawingCache();
                } else {
                    // Intermediate step: scroll a full changeHeight and capture the viewport.
                    webView.scrollBy(0, changeHeight);
                    nowHeight = nowHeight + changeHeight;
                    finalBitmap = PhotoAlbumUtils.captureView(webView);
                }
                // curY places the new piece where it sits in the page. In the 2400 example the
                // first stacked piece is drawn at y 1000, and the last at y 1400, covering 1400 to
                // 2400.
                curY = webView.getScrollY();
                if (finalBitmap != null && bitmap != null) {
                    Bitmap bm = Bitmap.createBitmap(viewWidth, nowHeight,
                            Bitmap.Config.RGB_565);
                    Canvas cans = new Canvas(bm);
                    cans.drawBitmap(finalBitmap, 0, curY, null);

                    // The earlier image is drawn after the new piece, so wherever the two overlap
                    // (1400 to 2000 in the example) the earlier capture is kept.
                    cans.drawBitmap(bitmap, 0, 0, null);
                    cans.save();
                    cans.restore();

                    bitmap = bm;
                } else {
                    // A failed capture at any step clears bitmap. Because stacking needs both
                    // bitmaps non-null, it then stays null for the rest of the loop, and the page
                    // receives the 截图失败 error.
                    bitmap = null;
                }
            } while (nowHeight < targetHeight);
        }

        webView.scrollTo(0, 0);
        webView.setVerticalScrollBarEnabled(true);
        webView.setDrawingCacheEnabled(false);
        webView.destroyDrawingCache();

        if (bitmap != null) {
            // 保存效果图到文件
            try {
                // The image goes to the root of external storage as screenshot.png, replacing any
                // earlier one. The quality argument 100 has no effect for lossless PNG.
                String snapShot = Environment.getExternalStorageDirectory().getPath() + File.separator + "screenshot.png";
                File vFile = new File(snapShot);
                if (vFile.exists()) {
                    vFile.delete();
                }
                FileOutputStream fos = new FileOutputStream(vFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();

                // 保存到相册
                PhotoAlbumUtils.saveToAlbum(activity, vFile, vFile.getName());

                ToastUtils.showShort("");

                // 回调
                JsBridgeCommHandler.callJs(webView, jsCallback, EventResponse.success().toJson());
            } catch (Exception e) {
                LoggerProxy.e(e, "保存图片出错！");
                // Any failure while writing the file or adding it to the album sends the error
                // code doScannerScreenShots_err with the exception message.
                JsBridgeCommHandler.callJs(webView, jsCallback, EventResData.error("doScannerScreenShots_err", e.getMessage()).toJson());
            }
        } else {
            JsBridgeCommHandler.callJs(webView, jsCallback, EventResData.error("doScannerScreenShots_err", "截图失败").toJson());
        }
    }

    /**
     * Returns success as soon as the capture is queued. It also returns success when the WebView
     * is gone or the activity is not alive, and in that case no callback follows. The screenshot
     * result only ever arrives through jsCallback.
     */
    public final EventResData saveWebViewShots(String jsCallback) {
        WebView webView = getWebViewOrNull();
        Activity activity = getDelegate().getActivity();
        if (webView == null) {
            LoggerProxy.w("webview依附对象已经被销毁 doScannerScreenShots");
        } else if (ViewUtil.activityIsLiving(activity)) {
            // Posting to the main-thread handler runs the capture after the current message
            // finishes, instead of inside the bridge call.
            ViewPlus.getHandler().post(()
                    // 延迟保存
                    -> captureWebViewScreenshot(activity, webView, jsCallback));
        }

        return EventResponse.success();
    }

    /**
     * Dispatches on the action name; each handler returns immediately and answers later through
     * listener. An unrecognised name throws with code js_bridge_action_not_support.
     */
    @Override
    public EventResData doAction(EventParams eventParams) throws JSBridgeException {
        EventResData eventResData = null;
        // 事件名称
        String action = eventParams.getAction();
        // 事件参数
        JSONObject params = eventParams.getParams();
        // 事件的回调函数名称
        String listener = eventParams.getListener();
        switch (action) {
            case "SaveWebViewShots":
                eventResData = saveWebViewShots(listener);
                break;
            case "ScanBankCard":
                eventResData = this.scanBankCard(listener);
                break;
            case "ScanIDCard":
                eventResData = this.scanIdCard(listener, params);
                break;
            case "StartFaceCheck":
                eventResData = this.startFaceCheck(params, listener);
                break;
            default:
                throw new JSBridgeException(String.format("不支持的动作[%s]", action), "js_bridge_action_not_support");
        }
        return eventResData;
    }

    @Override
    public String[] getSupportActions() {
        return new String[]{
                "ScanBankCard", "ScanIDCard",
                "StartFaceCheck", "SaveWebViewShots",
                "getUnionPayOrder", "getInnerCodeInfo", "switchToInnerQRCode",
                "getCrossCodeInfo", "SaveQRCodeImageToLocal", "getQRCodeImageData"
        };
    }

    /**
     * Requests camera permission and then storage permission, and starts the liveness activity
     * only when both are granted. A refusal shows a dialog, and the dialog's callback sends the
     * page the Base64 of the refusal text. When the activity is not alive nothing is started, yet
     * success is still returned.
     */
    public final EventResData startFaceCheck(JSONObject params, String listener) {
        FragmentActivity activity = getDelegate().getActivity();
        if (ViewUtil.activityIsLiving(activity)) {
            PhotoAlbumUtils.requestCameraPermission(activity, cameraGranted
                    -> {
                if (cameraGranted) {
                    PhotoAlbumUtils.requestStoragePermission(activity, storageGranted
                            -> {
                        if (storageGranted) {
                            ViewPlus.getConfigurator().withStartOtherActivity(true);
                            // 设置人脸检测所需的信息，存储到活体包中，保存图片的路径
                            String dir = activity.getFilesDir()
                                    .getAbsolutePath()
                                    + File.separator + "cloudwalk"
                                    + File.separator + timeFormat.format(new Date());
                            FileUtil.mkDir(dir);
                            Bulider.publicFilePath = dir;

                            // 配置活体检测要执行的动作
                            ArrayList<Integer> list = new ArrayList<Integer>();
                            list.add(1005);
                            list.add(1000);
                            list.add(1001);
                            list.add(1004);

                            // A stored count of 0, or no stored value, falls back to 2.
                            int randomCount = Hawk.get("HAWK_KEY_FACE_IDENTIFICATION_LIVE_COUNT", 0);
                            // 如果还没有则默认2个
                            if (0 == randomCount) {
                                randomCount = 2;
                            }

                            // 初始化配置
                            @SuppressLint("HandlerLeak") Bulider builder = new Bulider();
                            // LivessResultSaver receives this same builder so it can report an
                            // unusable result back to it, while BiometricResultCallback receives
                            // the listener for the final result.
                            builder.setLicence("")
                                    // 人脸检测回调
                                    .setLivessFace(new LivessResultSaver(this, params, activity, listener, builder))
                                    // 动作活体成功后是否需要调用后台接口
                                    .isServerLive(true)
                                    // 是否需要显示结果页
                                    .isResultPage(true)
                                    // 保存到本地的文件路径
                                    .setPublicFilePath(dir)
                                    // 回调监听
                                    .setResultCallBack(new BiometricResultCallback(this, listener))
                                    .setLives(list, randomCount, true, true, 2)
                                    // 启动
                                    .startActivityForResult(activity, LiveStartActivity.class, listener);
                        } else {
                            // 提示用户存储手机存储权限提示
                            DialogUtil.showMaterialDialog(activity,
                                    OpenApiException.ERR.PERMISSIONS_ERR_MSG_WRITEEXTERNALSTORAGE.getMessage(), false,
                                    dialog -> {
                                        JsBridgeCommHandler.callJs(getWebViewOrNull(), listener,
                                                EventResponse.of("", Base64Util.base64EncodeToStr("用户未授予读写手机存储权限")).toJson());
                                        return Unit.INSTANCE;
                                    }, null);
                        }
                    });
                } else {
                    // 提示用户相机使用权限提示
                    DialogUtil.showMaterialDialog(activity,
                            OpenApiException.ERR.PERMISSIONS_ERR_MSG_CAMERA.getMessage(), false,
                            dialog -> {
                                JsBridgeCommHandler.callJs(getWebViewOrNull(), listener,
                                        EventResponse.of("", Base64Util.base64EncodeToStr("用户未授予相机使用权限")).toJson());
                                return Unit.INSTANCE;
                            }, null);
                }
            });
        }
        return EventResponse.success();
    }

    /**
     * paramType is 0 only when params has "type" equal to the string "0". A null params, a missing
     * type or any other value, such as "2", gives 1. The value is put in the intent, and the
     * result returns with request code 7.
     */
    public final EventResData scanIdCard(String listener, JSONObject params) {
        int paramType; //调取摄像头的时候 需要传递的参数
        if (params != null) {
            paramType = !"0".equals(params.getString("type")) ? 1 : 0;
        } else {
            paramType = 1;
        }

        // The host is told the callback name before the permission check, so it receives the name
        // even when the scan is refused or the activity is not alive.
        this.idCardListener.onIdCardScan(listener);
        Activity activity = getDelegate().getActivity();
        if (ViewUtil.activityIsLiving(activity)) {
            PhotoAlbumUtils.requestCameraPermission(activity, granted -> {
                // Unlike startFaceCheck, a refusal here calls the page back directly, without a
                // dialog.
                if (granted) {
                    ViewPlus.getConfigurator().withStartOtherActivity(true);
                    Intent intent = new Intent(activity, OcrCameraActivity.class);
                    intent.putExtra("LICENCE", ""); // 密钥
                    intent.putExtra("", paramType);
                    activity.startActivityForResult(intent, 7);
                } else {
                    // 提示用户相机使用权限提示
                    JsBridgeCommHandler.callJs(getWebViewOrNull(), listener,
                            EventResponse.of("", Base64Util.base64EncodeToStr("用户未授予相机使用权限")).toJson());
                }
            });
        }
        return EventResponse.success();
    }

    /**
     * Same flow as scanIdCard but without a type extra; the OCR result returns with request code
     * 8.
     */
    public final EventResData scanBankCard(String jsCallback) {
        this.bankCardListener.onBankCardScan(jsCallback);
        Activity activity = getDelegate().getActivity();
        if (ViewUtil.activityIsLiving(activity)) {
            PhotoAlbumUtils.requestCameraPermission(activity, granted -> {
                if (granted) {
                    ViewPlus.getConfigurator().withStartOtherActivity(true);
                    Intent intent = new Intent(activity, CloudwalkBankCardOCRActivity.class);
                    intent.putExtra("LICENCE", ""); // 密钥
                    activity.startActivityForResult(intent, 8);
                } else {
                    // 提示用户相机使用权限提示
                    JsBridgeCommHandler.callJs(getWebViewOrNull(), jsCallback,
                            EventResponse.of("", Base64Util.base64EncodeToStr("用户未授予相机使用权限")).toJson());
                }
            });
        }

        return EventResponse.success();
    }
}
