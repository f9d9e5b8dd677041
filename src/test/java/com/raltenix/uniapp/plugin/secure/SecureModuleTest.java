/*
 * Checks that SecureModule sets and clears FLAG_SECURE on the window of the activity behind its
 * UniSDKInstance, and that it does nothing when the instance holds only the application.
 */
package com.raltenix.uniapp.plugin.secure;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.WindowManager;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureModuleTest {

    private static int secureFlag(Activity activity) {
        // Keeps only that bit, so the result is either FLAG_SECURE or 0, whatever other flags the
        // window has.
        return activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE;
    }

    @Test
    public void disableBlocksAndEnableAllowsScreenshotsOnTheHostActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SecureModule module = new SecureModule();
        module.setUniSDKInstance(new UniSDKInstance(activity));

        module.disable();
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, secureFlag(activity));
        module.enable();
        assertEquals(0, secureFlag(activity));
    }

    @Test
    public void aHostWithoutAnActivityIsLeftAlone() {
        SecureModule module = new SecureModule();
        // The application is not an activity; the test passes as long as disable and enable throw
        // nothing.
        module.setUniSDKInstance(new UniSDKInstance(RuntimeEnvironment.getApplication()));
        module.disable();
        module.enable();
    }
}
