/*
 * Asks for READ_PHONE_STATE on the activity's UI thread through the Activity Result API,
 * registering a one-shot launcher for each request and reporting only a refusal.
 */
package app.permission;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 功能:申请通用请求头所需的读取手机信息权限（设备唯一标识）
 */
public final class PermissionRequester {

    /**
     * Gives every registration a distinct key, so overlapping requests do not replace each other
     * in the registry.
     */
    private static final AtomicInteger requestCount = new AtomicInteger();

    private PermissionRequester() {
    }

    public interface PermissionCallback {
        /**
         * 用户拒绝授权
         */
        void onPermissionDenied();
    }

    /**
     * 未授权时在主线程上向用户申请，拒绝时回调 onPermissionDenied；已授权时什么也不做.
     */
    public static void requestPermissions(FragmentActivity activity, PermissionCallback callback) {
        activity.runOnUiThread(() -> {
            // When the permission is already granted, no launcher is registered and the callback
            // is never called.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Single-element array so the result lambda can reach its own launcher; it is assigned
            // before launch, so it is set by the time the result arrives.
            ActivityResultLauncher<String>[] launcher = new ActivityResultLauncher[1];
            // Registering on the registry directly, without a lifecycle owner, works after the
            // activity is created, but the launcher must then be unregistered by hand, which the
            // result lambda does.
            launcher[0] = activity.getActivityResultRegistry().register(
                    "PermissionRequester#" + requestCount.getAndIncrement(),
                    new ActivityResultContracts.RequestPermission(),
                    granted -> {
                        launcher[0].unregister();
                        if (!granted) {
                            // A grant is silent; callback is used only for denial.
                            callback.onPermissionDenied();
                        }
                    });
            launcher[0].launch(Manifest.permission.READ_PHONE_STATE);
        });
    }
}
