/*
 * Static helpers called by the web container and the payment flows. The pay-confirmation and
 * authorisation dialogs end in sendGatewayRequest on consent. It first fetches a token, then posts
 * the chosen gateway action, with the loading indicator shown while that runs. The device helpers
 * cover image loading for the picker, Luban compression, zipping, Base64 encoding, view capture,
 * album saving and runtime permissions. All permission requests go through requestPermissions,
 * which moves to the main thread and registers a one-shot launcher under a key numbered by the
 * shared PERMISSION_REQUESTS counter. init stores the app context and the Glide engine in
 * PictureAppMaster, where the picker reads them.
 */
package app.webview.delegate;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.callback.BooleanCallback;
import app.event.EventResponse;
import app.request.RequestConfig;
import app.security.EncryptParams;
import app.security.PasswordEncryptor;
import app.ssl.AgreementCallback;
import app.ssl.JsonCallback;
import app.ssl.LubanCompressCallback;
import app.ssl.PrivacyPolicyClickSpan;
import app.ssl.ServerResponseUtils;
import app.ssl.SipDialogDelegate;

import cn.jalsavo.vplus.core.app.ViewPlus;
import cn.jalsavo.vplus.core.ui.loader.LoaderCreatorProxy;
import cn.jalsavo.vplus.core.util.log.LoggerProxy;
import cn.jalsavo.vplus.core.webview.event.model.EventResData;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.JsBridgeCommHandler;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lorvatix.mobile.pridator.PridaTorText;
import com.luck.picture.lib.app.IApp;
import com.luck.picture.lib.app.PictureAppMaster;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.engine.PictureSelectorEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.tools.MediaUtils;
import com.luck.picture.lib.widget.longimage.ImageSource;
import com.luck.picture.lib.widget.longimage.ImageViewState;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;
import com.melvitix.ynrcc.openapi.R;
import com.melvitix.ynrcc.openapi.data.GatewayPayData;
import com.melvitix.ynrcc.openapi.data.GatewayPayRespData;
import com.melvitix.ynrcc.openapi.exception.OpenApiException;
import com.melvitix.ynrcc.openapi.service.GatewayPayApi.PayServiceListener;
import com.melvitix.ynrcc.openapi.utils.StringUtil;

import http.GetRequest;
import http.HttpClient;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.Unit;

import top.zibin.luban.Luban;

/**
 * Dialogs, loading indicator and device helpers shared by the SDK, the gateway flows and the H5
 * container.
 */
public final class PhotoAlbumUtils {

    /**
     * Private, so the class is used only through its static members.
     */
    private PhotoAlbumUtils() {
    }

    // ---- SDK side: agreement dialog, loading, messages ----

    /**
     * 授权协议对话框：说明文字、共享的信息和《用户隐私政策》链接（打开隐私政策页面）；
     * 同意回调 onAgree，拒绝回调 onRefuse(用户已取消).
     */
    public static void showAgreementDialog(Activity activity, String message, String sharedData,
                                           AgreementCallback callback) {
        SpannableStringBuilder text = new SpannableStringBuilder(message)
                .append("\n\n共享信息：").append(sharedData)
                .append("\n\n详见");
        // start is taken after the prefix has been appended, so it points at the first character
        // of the policy title and the span covers exactly that title.
        int start = text.length();
        text.append("《用户隐私政策》");
        text.setSpan(new PrivacyPolicyClickSpan(ContextCompat.getColor(activity, R.color.mbp_link), activity),
                start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        MaterialDialog dialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR());
        dialog.title(null, activity.getString(R.string.mbp_prompt));
        dialog.message(null, text, settings -> {
            // LinkMovementMethod is what passes taps on the message text to the span's click
            // handling; without it the link would be drawn but would not react.
            settings.getMessageTextView().setMovementMethod(LinkMovementMethod.getInstance());
            // MaterialDialog's Kotlin callbacks must return Unit, so every lambda here ends with
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        dialog.positiveButton(null, "同意", d -> {
            callback.onAgree();
            return Unit.INSTANCE;
        });
        dialog.negativeButton(null, "拒绝", d -> {
            callback.onRefuse(new OpenApiException(OpenApiException.ERR.USER_CANCEL_SIGN_UP));
            return Unit.INSTANCE;
        });
        // The dialog can't be cancelled, so back or an outside tap can't close it silently; the
        // user must press one of the buttons, and each button fires exactly one callback.
        dialog.cancelable(false);
        dialog.show();
    }

    /**
     * Pairs with hideLoading; sendGatewayRequest shows the loader when its request starts and
     * hides it when the request ends.
     */
    public static void showLoading(Activity activity) {
        LoaderCreatorProxy.showLoading(activity, "请稍候...");
    }

    public static void hideLoading() {
        LoaderCreatorProxy.stopLoading();
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 服务端响应中的 ReturnMessage，为空时返回 fallback.
     */
    public static String extractMessage(JSONObject response, String fallback) {
        // fastjson returns null for a missing key; TextUtils.isEmpty treats null like "", so a
        // missing key and an empty message both give fallback.
        String message = response.getString("ReturnMessage");
        return TextUtils.isEmpty(message) ? fallback : message;
    }

    // ---- gateway flows: pay confirmation and authorisation dialogs ----

    /**
     * 支付确认：商户名称、支付金额、付款账号及安全键盘输入的交易密码（对话框随键盘上移）。
     * 确认后加密密码随支付数据发往银行，结果回调 onResp / onFail；加密失败、取消均回调 onFail.
     */
    public static void showPayConfirm(Activity activity, String merchantName, String amount,
                                      String payerAccount, GatewayPayData data,
                                      PayServiceListener listener) {
        // The dialog can't be cancelled, so it closes only through its two buttons, and each
        // button path ends in a listener call or in sendGatewayRequest, which itself always
        // reports to the listener.
        MaterialDialog dialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR()).cancelable(false);
        dialog.title(null, "支付确认");
        DialogCustomViewExtKt.customView(dialog, R.layout.mbp_dialog_pay_confirm, null, true, false, true, false);
        // view is the layout inflated from mbp_dialog_pay_confirm; the three text fields and the
        // password field are looked up in it.
        View view = DialogCustomViewExtKt.getCustomView(dialog);
        ((TextView) view.findViewById(R.id.mbp_tv_pay_mer_name)).setText(merchantName);
        ((TextView) view.findViewById(R.id.mbp_tv_pay_amount)).setText(amount);
        ((TextView) view.findViewById(R.id.mbp_tv_pay_payer_acno)).setText(payerAccount);

        PridaTorText password = view.findViewById(R.id.mbp_set_pay_password);
        // 键盘监听与加密共用同一加密参数
        EncryptParams encryptParams = new EncryptParams();
        // The secure-keyboard delegate is given this dialog, so the keyboard works against the
        // dialog's window rather than the activity's.
        password.setSipDelegator(new SipDialogDelegate(dialog));
        // The keyboard opens only when focus is gained; losing focus does nothing here, which is
        // why both buttons hide the keyboard themselves before acting.
        password.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                password.showSecurityKeyBoard();
                // The callback passed to watchKeyboard does not hide the keyboard at once; it
                // posts the hide on the framework handler 100 ms later.
                PasswordEncryptor.watchKeyboard(password, encryptParams,
                        () -> ViewPlus.getHandler().postDelayed(password::hideSecurityKeyBoard, 100L));
            }
        });

        dialog.positiveButton(null, "确认支付", d -> {
            // Hidden first in every button path, so the secure keyboard never stays open after the
            // dialog's buttons have been used.
            password.hideSecurityKeyBoard();
            String trsPassword;
            try {
                // encryptParams is the same object that watchKeyboard received, so the encryption
                // uses the state gathered while the user typed.
                trsPassword = PasswordEncryptor.encrypt(password, encryptParams, activity);
            } catch (Exception e) {
                LoggerProxy.e(e, "交易密码加密出错");
                // A thrown exception is logged and turned into null, so it takes the same path as
                // an empty result below, and the listener gets GET_SER_PWD_ERR_MSG in both cases.
                trsPassword = null;
            }
            // Both the null from the catch and an empty cipher text end in onFail; no request is
            // sent without a password.
            if (StringUtil.isEmpty(trsPassword)) {
                listener.onFail(new OpenApiException(OpenApiException.ERR.GET_SER_PWD_ERR_MSG));
            } else {
                JSONObject params = new JSONObject();
                // These two fields go into params, which sendGatewayRequest adds after Plain,
                // Signature and _tokenName.
                params.put("PAY_MODE", "QS");
                params.put("TrsPassword", trsPassword);
                sendGatewayRequest(activity, "SDKPayGateFastPay.do", data, params, listener);
            }
            return Unit.INSTANCE;
        });
        dialog.negativeButton(null, "取消", d -> {
            password.hideSecurityKeyBoard();
            // Cancelling reports the same USER_CANCEL_SIGN_UP code as refusing the agreement
            // dialog, so a listener sees both cases as one.
            listener.onFail(new OpenApiException(OpenApiException.ERR.USER_CANCEL_SIGN_UP));
            return Unit.INSTANCE;
        });
        dialog.show();
    }

    /**
     * 签约授权：授权协议对话框，同意后向银行提交授权，结果回调 onResp / onFail；拒绝回调 onFail.
     */
    public static void showAuthorization(Activity activity, GatewayPayData data,
                                         PayServiceListener listener) {
        // The shared-information line names the fields handed over: name, ID number and card
        // number.
        showAgreementDialog(activity, activity.getResources().getString(R.string.mbp_auth_message),
                "姓名、证件号码、卡号", new AgreementCallback() {
                    @Override
                    public void onAgree() {
                        // The authorisation request carries no extra fields, only Plain, Signature
                        // and the token that sendGatewayRequest adds.
                        sendGatewayRequest(activity, "SDKPayGateFastPaySign4MAuthorization.do", data,
                                new JSONObject(), listener);
                    }

                    @Override
                    public void onRefuse(OpenApiException exception) {
                        // The refusal exception created by showAgreementDialog is passed on
                        // unchanged.
                        listener.onFail(exception);
                    }
                });
    }

    /**
     * 取交易令牌后发送网关交易（Plain、Signature、令牌及 params），成功时以服务端返回的 Plain、
     * Signature 回调 onResp，否则回调 onFail.
     */
    private static void sendGatewayRequest(Activity activity, String action, GatewayPayData data,
                                           JSONObject params, PayServiceListener listener) {
        // Two requests run in order: GenToken.do first, then the action. flatMap makes the second
        // request wait for the token and use it. doOnSubscribe shows the loader on the calling
        // thread (a dialog button here). doFinally hides it after success or error.
        HttpClient.postForm(RequestConfig.pwebBaseUrl + "GenToken.do")
                .execute(JSONObject.class)
                .flatMap(token -> {
                    // A failed token response is passed downstream as the result instead of being
                    // thrown, so subscribe reports it through parseErrorResponse, just like a
                    // failed action response.
                    if (!ServerResponseUtils.isSuccess(token)) {
                        return Observable.just(token);
                    }
                    GetRequest request = HttpClient.postForm(RequestConfig.pwebBaseUrl + action);
                    request.param.add("Plain", data.getPlain());
                    request.param.add("Signature", data.getSignature());
                    // The token's _tokenName is sent with the action; if the token response lacks
                    // it, fastjson gives null.
                    request.param.add("_tokenName", token.getString("_tokenName"));
                    // params is added last, after the three fixed fields; for payment it
                    // contributes PAY_MODE and TrsPassword.
                    request.param.addAll(params);
                    return request.execute(JSONObject.class);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showLoading(activity))
                .doFinally(PhotoAlbumUtils::hideLoading)
                .subscribe(resp -> {
                    // observeOn(mainThread) runs this handler and the error handler on the main
                    // thread, so listeners may touch the UI directly.
                    if (ServerResponseUtils.isSuccess(resp)) {
                        // On success the listener gets only the Plain and Signature of the server
                        // response; any other fields are dropped.
                        listener.onResp(new GatewayPayRespData(resp.getString("Plain"), resp.getString("Signature")));
                    } else {
                        listener.onFail(ServerResponseUtils.parseErrorResponse(resp));
                    }
                }, throwable -> {
                    LoggerProxy.e(throwable, throwable.getMessage());
                    // Transport and parsing failures become one OpenApiException that carries
                    // HTTP_ERR_MSG's code and the text from getThrowableMessage.
                    listener.onFail(new OpenApiException(ServerResponseUtils.getThrowableMessage(throwable),
                            OpenApiException.ERR.HTTP_ERR_MSG.getCode()));
                });
    }

    // ---- device: album, compression, screenshots, permissions ----

    /** Images of at most this many KB go to H5 as they are. */
    private static final int COMPRESS_IGNORE_KB = 300;
    /**
     * Numbers each permission request, so two requests in flight never register under the same
     * registry key; AtomicInteger keeps the numbers distinct even when called from several
     * threads.
     */
    private static final AtomicInteger PERMISSION_REQUESTS = new AtomicInteger();

    /**
     * Gives the gallery (PictureSelector) the app and its Glide image engine, so the picker shows
     * thumbnails, also when it is rebuilt after the process was restarted; openers take the engine
     * from PictureAppMaster.
     */
    public static void init(Activity activity) {
        // Only the application context is kept, so the IApp never holds on to the activity that
        // called init.
        final Context appContext = activity.getApplicationContext();
        final PictureSelectorEngine engine = new PictureSelectorEngine() {
            @Override
            public ImageEngine createEngine() {
                // Every engine hands out the same GlideImageEngine; it has no state, so sharing it
                // is harmless.
                return GlideImageEngine.INSTANCE;
            }

            @Override
            public OnResultCallbackListener<LocalMedia> getResultCallbackListener() {
                // Results come back through onActivityResult, not through a callback.
                return null;
            }
        };
        // The anonymous IApp only returns the two objects built above; each call to init builds
        // new ones.
        PictureAppMaster.getInstance().setApp(new IApp() {
            @Override
            public Context getAppContext() {
                return appContext;
            }

            @Override
            public PictureSelectorEngine getPictureSelectorEngine() {
                return engine;
            }
        });
    }

    /**
     * Compresses image index of files through Luban; LubanCompressCallback records its path as
     * phoneImg{index} in params and goes on with the next one.
     */
    public static void compressImage(Activity activity, int index, List files, WebView webView,
                                          String action, JSONObject params, JsonCallback callback) {
        // files is a raw List, and each element's toString is taken as a path, so File objects and
        // path strings both work. index must be within the list, or get throws. One call
        // compresses one image; LubanCompressCallback receives the same params, files, webView,
        // action and callback so it can take the chain on to the next index.
        Luban.with(activity)
                .load(new File(String.valueOf(files.get(index))))
                .ignoreBy(COMPRESS_IGNORE_KB)
                .setCompressListener(new LubanCompressCallback(params, index, files, activity, webView, action, callback))
                .launch();
    }

    /** Writes the files into one zip at zipPath and tells H5's showZipSize its path and size. */
    public static void zipFiles(File[] files, String zipPath, WebView webView) {
        File zipFile = new File(zipPath);
        // try-with-resources closes the zip stream, which finishes the archive; zipFile.length()
        // is read only after that close, so the size sent reflects the complete file.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // One 8 KB buffer is reused for every file.
            byte[] buffer = new byte[8192];
            for (File file : files) {
                // Entries are named by file name alone, so two files with the same name from
                // different folders collide. ZipOutputStream then throws a ZipException, an
                // IOException, and the error path below is taken.
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    // read returns -1 at end of file; only the n bytes actually read are written.
                    while ((n = in.read(buffer)) != -1) {
                        zip.write(buffer, 0, n);
                    }
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            LoggerProxy.e(e, "zipFiles ERR");
            JsBridgeCommHandler.callJs(webView, "showZipSize", EventResData.error("zipFiles_err", e.getMessage()).toJson());
            return;
        }
        // zipSize is sent as a decimal string of the byte count, for example "20480".
        JsBridgeCommHandler.callJs(webView, "showZipSize", EventResponse.success()
                .putData("zipPath", zipPath)
                .putData("zipSize", String.valueOf(zipFile.length())).toJson());
    }

    /** The file's bytes in Base64 (one line); null when there is no path or it can't be read. */
    public static String toBase64(String path) {
        if (path == null) {
            return null;
        }
        try {
            // Files.readAllBytes loads the whole file into memory at once; every 3 bytes become 4
            // Base64 characters, so a 3000-byte file gives 4000 characters.
            return Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP);
        } catch (IOException e) {
            LoggerProxy.e(e, "toBase64 ERR %s", path);
            return null;
        }
    }

    /** What the view shows now, drawn into a bitmap of its size; null while it has no size. */
    public static Bitmap captureView(View view) {
        // A view that hasn't been laid out yet has a width or height of 0, and Bitmap.createBitmap
        // throws on 0, so null is returned first.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // view.draw renders content in unscrolled coordinates. Shifting the canvas by the negative
        // scroll offset puts the visible part at the bitmap's origin. For example, with scrollY
        // 500, content row 500 lands on bitmap row 0.
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        return bitmap;
    }

    /** Copies the image file into the device's picture album under name; returns its album uri. */
    public static Uri saveToAlbum(Activity activity, File file, String name) throws IOException {
        // The type is taken from name, not from the file's contents or path; for example,
        // IMG_1.png gives png and then image/png.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(name)).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentResolver resolver = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        // A name whose extension has no known type falls back to image/jpeg.
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType == null ? "image/jpeg" : mimeType);
        File target = null;
        // From Android 10 the item is placed under Pictures through RELATIVE_PATH, and IS_PENDING
        // 1 keeps it hidden from other apps until the copy below has finished.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        } else {
            // Before Android 10 the file is written directly into the public Pictures folder, and
            // DATA tells MediaStore where it lives.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("can't create " + dir);
            }
            // target is set only on this older path; it later decides both which stream is written
            // and how the item is finished.
            target = new File(dir, name);
            values.put(MediaStore.Images.Media.DATA, target.getPath());
        }
        // insert returns null when MediaStore won't create the row; no file has been written at
        // that point.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("album refused " + name);
        }
        // The older path writes straight to target; the newer one writes through the content uri,
        // whose openOutputStream may return null.
        try (OutputStream out = target != null ? new FileOutputStream(target) : resolver.openOutputStream(uri)) {
            if (out == null) {
                throw new IOException("album can't open " + uri);
            }
            Files.copy(file.toPath(), out);
        } catch (IOException e) {
            // On a failed copy the MediaStore row is deleted, so no empty or pending entry is left
            // behind, and the same exception goes on to the caller.
            resolver.delete(uri, null, null);
            throw e;
        }
        // Clearing IS_PENDING publishes the item on Android 10 and later; the older path instead
        // asks the media scanner to index the written file.
        if (target == null) {
            ContentValues done = new ContentValues();
            done.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, done, null, null);
        } else {
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(target)));
        }
        return uri;
    }

    /** Asks for the camera; callback gets whether the user allows it (on the main thread). */
    public static void requestCameraPermission(Activity activity, BooleanCallback callback) {
        // Goes through requestPermissions, so the answer arrives on the main thread even when this
        // is called from another thread.
        requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, callback);
    }

    /**
     * Asks for the shared storage; from Android 10 on the app's own files and the album need no
     * permission, so the answer is yes.
     */
    public static void requestStoragePermission(FragmentActivity activity, BooleanCallback callback) {
        // The version check comes before anything else, so on Android 10 and later the callback
        // runs at once on the caller's thread, which is not always the main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            callback.accept(true);
            return;
        }
        requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, callback);
    }

    /** Asks to read the contacts; callback gets whether the user allows it. */
    public static void requestContactsPermission(Activity activity, BooleanCallback callback) {
        // Same path as the camera request, with READ_CONTACTS as the only permission.
        requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, callback);
    }

    /**
     * Granted permissions answer at once; else the system asks the user through the activity's
     * result registry. An activity without one can't ask, so it gets the current state (no). The
     * callback runs on the main thread.
     */
    private static void requestPermissions(Activity activity, String[] permissions, BooleanCallback callback) {
        // Off the main thread, the whole call is posted to the UI thread, where the registry is
        // used and every callback of this method runs.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(() -> requestPermissions(activity, permissions, callback));
            return;
        }
        boolean granted = true;
        for (String permission : permissions) {
            // All permissions must be granted; &= turns granted false at the first miss and keeps
            // it false. An empty array counts as granted.
            granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        // An Activity that isn't a ComponentActivity has no result registry, so it gets the
        // current state, which is false when this line is reached with granted false.
        if (granted || !(activity instanceof ComponentActivity)) {
            callback.accept(granted);
            return;
        }
        // The lambda below needs the launcher, which doesn't exist yet when the lambda is created;
        // a one-element array lets the lambda read it later.
        final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        // Registering through the registry directly works at any point in the lifecycle, unlike
        // registerForActivityResult, but nothing unregisters the launcher automatically. The
        // callback does that itself. Keys look like PhotoAlbumUtils.permissions.7.
        launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register(
                "PhotoAlbumUtils.permissions." + PERMISSION_REQUESTS.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> result) -> {
                    launcher[0].unregister();
                    // An empty result counts as denied; otherwise every permission must be true.
                    // For example, {READ: true, WRITE: false} gives false.
                    callback.accept(!result.isEmpty() && !result.containsValue(false));
                });
        launcher[0].launch(permissions);
    }

    /** The picker's image loading through Glide. */
    private static final class GlideImageEngine implements ImageEngine {
        /**
         * One shared instance, returned by every engine that init creates.
         */
        static final GlideImageEngine INSTANCE = new GlideImageEngine();

        @Override
        public void loadImage(Context context, String url, ImageView imageView) {
            Glide.with(context).load(url).into(imageView);
        }

        @Override
        public void loadImage(Context context, String url, ImageView imageView,
                              SubsamplingScaleImageView longImageView, OnImageCompleteCallback callback) {
            // callback may be null; every use of it is checked.
            if (callback != null) {
                callback.onShowLoading();
            }
            Glide.with(context).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    if (callback != null) {
                        callback.onHideLoading();
                    }
                    // isLongImg decides from the bitmap's width and height which of the two views
                    // shows it; the other view is hidden, so only one is visible.
                    boolean longImg = MediaUtils.isLongImg(resource.getWidth(), resource.getHeight());
                    longImageView.setVisibility(longImg ? View.VISIBLE : View.GONE);
                    imageView.setVisibility(longImg ? View.GONE : View.VISIBLE);
                    if (longImg) {
                        // cachedBitmap wraps the already loaded bitmap for the subsampling view,
                        // and the given state sets its starting centre point to (0, 0).
                        longImageView.setImage(ImageSource.cachedBitmap(resource), new ImageViewState(0, new PointF(0, 0), 0));
                    } else {
                        imageView.setImageBitmap(resource);
                    }
                }

                @Override
                public void onLoadFailed(android.graphics.drawable.Drawable errorDrawable) {
                    // A failure only ends the loading indicator; both views keep whatever they
                    // showed before.
                    if (callback != null) {
                        callback.onHideLoading();
                    }
                }

                @Override
                public void onLoadCleared(android.graphics.drawable.Drawable placeholder) {
                    // Glide may reuse or recycle the bitmap once the request is cleared, so the
                    // image view switches to the placeholder instead of keeping it.
                    imageView.setImageDrawable(placeholder);
                }
            });
        }

        @Override
        public void loadFolderImage(Context context, String url, ImageView imageView) {
            // Folder covers and grid cells are centre-cropped to fill their view, unlike the plain
            // loadImage above.
            Glide.with(context).load(url).centerCrop().into(imageView);
        }

        @Override
        public void loadGridImage(Context context, String url, ImageView imageView) {
            // Same loading as loadFolderImage.
            Glide.with(context).load(url).centerCrop().into(imageView);
        }
    }
}
