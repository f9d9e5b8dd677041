/*
 * Lets uni-app script block or allow screen capture of its hosting window: disable sets
 * FLAG_SECURE and enable clears it, and both are marked to run on the UI thread.
 */
package com.raltenix.uniapp.plugin.secure;

import android.app.Activity;
import android.view.WindowManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

public class SecureModule extends UniDestroyableModule {
    @UniJSMethod(uiThread = true)
    public void disable() {
        // When the instance context is not an Activity there is no window to change, so the call
        // does nothing.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            ((Activity) mUniSDKInstance.getContext()).getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
            );
        }
    }

    @UniJSMethod(uiThread = true)
    public void enable() {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            ((Activity) mUniSDKInstance.getContext()).getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_SECURE
            );
        }
    }

    @Override
    public void destroy() {

    }
}
