/*
 * Sets or clears FLAG_SECURE on an Activity's window, which blocks screenshots and screen
 * recording of its content while set; a null Activity is silently ignored.
 */
package com.example.utilslibrary.utils;

import android.app.Activity;
import android.view.WindowManager;

/**
 * 防截屏封装
 */
public class WindowUtil {
    /*
     * 允许截图
     * */
    public static void allowScreenshot(Activity activity) {
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /*
     * 禁止截图
     * */
    public static void forbidScreenshot(Activity activity) {
        if (activity != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
