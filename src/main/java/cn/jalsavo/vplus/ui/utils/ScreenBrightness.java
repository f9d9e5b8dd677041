/*
 * A process-wide singleton that sets the brightness override on the window of the activity last
 * passed to withActivity. Call withActivity before light or normal, or setBrightness throws
 * IllegalStateException. Because the activity is held weakly, the same exception follows once that
 * activity has been collected.
 */
package cn.jalsavo.vplus.ui.utils;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/**
 * Screen brightness of one activity's window: full brightness (e.g. while a code is shown to be
 * scanned) and back to the system's setting.
 */
public final class ScreenBrightness {

    /**
     * Weak, so the singleton does not keep a finished activity alive. It starts empty.
     */
    private WeakReference<Activity> mActivity = new WeakReference<>(null);

    private ScreenBrightness() {
    }

    public static ScreenBrightness getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The activity whose window the next light() / normal() changes.
     */
    public ScreenBrightness withActivity(Activity activity) {
        mActivity = new WeakReference<>(activity);
        return this;
    }

    public void light() {
        setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
    }

    /**
     * Gives the brightness back to the system's setting.
     */
    public void normal() {
        setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    private void setBrightness(float brightness) {
        Activity activity = mActivity.get();
        if (activity == null) {
            throw new IllegalStateException("ScreenBrightness: no activity, call withActivity first");
        }
        Window window = activity.getWindow();
        // The window's own attributes are changed and then set back, because setAttributes is what
        // applies the new brightness.
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = brightness;
        window.setAttributes(params);
    }

    private static final class Holder {
        private static final ScreenBrightness INSTANCE = new ScreenBrightness();
    }
}
