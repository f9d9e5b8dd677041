/*
 * Guards window work on activities. activityIsLiving is the test the dialog and loader helpers
 * use, and activityIsLivingCanByRun runs a callback only when that test passes.
 */
package cn.jalsavo.vplus.core.util.ui;

import android.app.Activity;

/**
 * Checks that an activity can still show things before work that needs a window runs on it.
 */
public final class ViewUtil {

    private ViewUtil() {
    }

    /**
     * True while the activity exists and is neither finishing nor destroyed.
     */
    public static boolean activityIsLiving(Activity activity) {
        // Checks finishing as well as destroyed, so an activity on its way out is refused even
        // before its onDestroy.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Runs callback on activity only while the activity is living; returns whether it ran.
     */
    public static boolean activityIsLivingCanByRun(Activity activity,
                                                   AbstractActivityIsLivingCanByRunCallBack callBack) {
        // A null callback counts as not run and returns false, the same as a dead activity.
        if (callBack != null && activityIsLiving(activity)) {
            callBack.doIt(activity);
            return true;
        }
        return false;
    }

    /**
     * Work that needs a living activity.
     */
    public abstract static class AbstractActivityIsLivingCanByRunCallBack {
        public abstract void doIt(Activity activity);
    }
}
