/*
 * Sets and then clears the window's FLAG_SECURE through WindowUtil on an AppCompatActivity,
 * checking only that bit of the window flags.
 */
package com.example.utilslibrary.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindowUtilTest {

    @Test
    public void forbidsThenAllowsScreenshotsOnAnAppCompatActivity() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The default activity built here has no support action bar.
        assertTrue(activity.getSupportActionBar() == null);

        WindowUtil.forbidScreenshot(activity);
        // Masking keeps just the FLAG_SECURE bit, so other window flags do not affect either
        // check.
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE,
                activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        WindowUtil.allowScreenshot(activity);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }
}
