/*
 * Keeps at most one shared KProgressHUD in static fields, together with the context it was shown
 * on. showLoading reuses or replaces it, and stopLoading dismisses it and clears both fields.
 * showLoadingSigle is the builder both paths use, and the indicators it returns on its own are not
 * tracked.
 */
package cn.jalsavo.vplus.core.ui.loader;

import android.app.Activity;
import android.content.Context;

import com.kaopiz.kprogresshud.KProgressHUD;

import cn.jalsavo.vplus.core.util.ui.ViewUtil;

/**
 * The framework's loading indicator. showLoading / stopLoading drive one shared indicator;
 * showLoadingSigle makes a separate one its caller dismisses.
 */
public final class LoaderCreatorProxy {

    private static KProgressHUD sLoader;
    /**
     * Compared by identity to decide whether the shown indicator can be reused.
     */
    private static Context sLoaderContext;

    private LoaderCreatorProxy() {
    }

    /**
     * Shows the shared indicator with message on context; while one is already shown there, only
     * its message changes.
     */
    public static void showLoading(Context context, String message) {
        // Reuses the indicator only for the very same context object. For another context the old
        // one is dismissed first, so this path never leaves two indicators up together.
        if (sLoader != null && sLoader.isShowing() && sLoaderContext == context) {
            sLoader.setLabel(message);
            return;
        }
        stopLoading();
        sLoader = showLoadingSigle(context, message);
        // Left null when nothing could be shown, so the next call starts fresh.
        sLoaderContext = sLoader == null ? null : context;
    }

    /**
     * Dismisses the shared indicator, if one is shown.
     */
    public static void stopLoading() {
        if (sLoader != null) {
            sLoader.dismiss();
        }
        sLoader = null;
        sLoaderContext = null;
    }

    /**
     * Shows a new indicator with message and hands it to the caller to dismiss; null when context
     * is an activity that is gone.
     */
    public static KProgressHUD showLoadingSigle(Context context, String message) {
        if (context == null || (context instanceof Activity && !ViewUtil.activityIsLiving((Activity) context))) {
            return null;
        }
        // Not cancellable: back does not hide it, so callers must dismiss it.
        return KProgressHUD.create(context)
                .setLabel(message)
                .setCancellable(false)
                .show();
    }
}
