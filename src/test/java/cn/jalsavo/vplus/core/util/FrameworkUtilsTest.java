/*
 * Checks small helpers that the web pages, brightness and loading events use: URL and
 * resource-kind tests on HttpAdjectiveUtil, the icon font registered through AppIcon,
 * ScreenBrightness on the window attributes, and LoaderCreatorProxy's loaders. The shared loader
 * is one dialog reused until stopLoading. showLoadingSigle instead hands its caller a separate
 * KProgressHUD that only the caller dismisses.
 */
package cn.jalsavo.vplus.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.Uri;
import android.text.Spanned;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.icon.AppIcon;

import cn.jalsavo.vplus.core.ui.loader.LoaderCreatorProxy;
import cn.jalsavo.vplus.core.util.network.HttpAdjectiveUtil;
import cn.jalsavo.vplus.ui.utils.ScreenBrightness;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.internal.CustomTypefaceSpan;
import com.kaopiz.kprogresshud.KProgressHUD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rules the web pages' error handling, the brightness events and the loading events rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkUtilsTest {

    private final AppCompatActivity activity =
            Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @Test
    public void resourceKindsComeFromSchemeAndPathExtension() {
        // The scheme check ignores case and rejects other schemes, a bare word starting with
        // https, and null.
        assertTrue(HttpAdjectiveUtil.isHttpOrHttpsUrl("HTTPS://host/a.do"));
        assertTrue(HttpAdjectiveUtil.isHttpOrHttpsUrl("http://127.0.0.1:8080/"));
        assertFalse(HttpAdjectiveUtil.isHttpOrHttpsUrl("file:///android_asset/a.html"));
        assertFalse(HttpAdjectiveUtil.isHttpOrHttpsUrl("httpsx"));
        assertFalse(HttpAdjectiveUtil.isHttpOrHttpsUrl(null));

        // the query and fragment do not count, case does not matter
        assertTrue(HttpAdjectiveUtil.isMediaRes(Uri.parse("https://h/img/Logo.PNG?v=2#x")));
        assertTrue(HttpAdjectiveUtil.isMediaRes(Uri.parse("https://h/v/clip.mp4")));
        assertTrue(HttpAdjectiveUtil.isJsRes(Uri.parse("https://h/app.js?t=1")));
        assertTrue(HttpAdjectiveUtil.isCSSRes(Uri.parse("https://h/site.css")));
        // The kind comes from the path's last extension: .json is not .js, a .png in a middle
        // segment does not count, and neither does a .css in the host.
        assertFalse(HttpAdjectiveUtil.isJsRes(Uri.parse("https://h/app.json")));
        assertFalse(HttpAdjectiveUtil.isMediaRes(Uri.parse("https://h/page.png/index.html")));
        assertFalse(HttpAdjectiveUtil.isCSSRes(Uri.parse("https://h.css/")));
    }

    @Test
    public void theIconFontDrawsItsIconsFromTheAssetsFont() {
        // Registers the module globally; compute then replaces the {icon-close} token with its
        // glyph.
        Iconify.with(new AppIcon());
        CharSequence text = Iconify.compute(activity, "{icon-close} 关闭");
        assertEquals("\u2715 关闭", text.toString());
        // One typeface span covers the glyph at index 0, so the glyph is drawn in the icon font.
        assertEquals(1, ((Spanned) text).getSpans(0, 1, CustomTypefaceSpan.class).length);
    }

    @Test
    public void lightGivesFullBrightnessAndNormalHandsItBack() {
        ScreenBrightness.getInstance().withActivity(activity).light();
        // light sets the window's brightness to full (1.0); normal puts back
        // BRIGHTNESS_OVERRIDE_NONE (-1), which leaves the system setting in charge.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL,
                activity.getWindow().getAttributes().screenBrightness, 0f);
        ScreenBrightness.getInstance().withActivity(activity).normal();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
                activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void oneSharedLoaderIsShownUntilStopped() {
        LoaderCreatorProxy.showLoading(activity, "加载中...");
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        // a second ajaxLoading reuses the shown loader
        LoaderCreatorProxy.showLoading(activity, "提交中...");
        // The latest dialog is still the first one, so the new message did not create a second
        // loader.
        assertSame(first, ShadowDialog.getLatestDialog());

        LoaderCreatorProxy.stopLoading();
        assertFalse(first.isShowing());
        // stopping twice (dismissAjaxLoading and its timer) is harmless
        LoaderCreatorProxy.stopLoading();
    }

    @Test
    public void aSingleLoaderBelongsToItsCaller() {
        LoaderCreatorProxy.showLoading(activity, "加载中...");
        Dialog shared = ShadowDialog.getLatestDialog();
        // An empty message is allowed, and the single loader is a new dialog rather than the
        // shared one.
        KProgressHUD single = LoaderCreatorProxy.showLoadingSigle(activity, "");
        assertTrue(single.isShowing());
        assertNotSame(shared, ShadowDialog.getLatestDialog());

        LoaderCreatorProxy.stopLoading();
        assertFalse(shared.isShowing());
        // stopLoading closes only the shared loader; the single one stays until its caller
        // dismisses it.
        assertTrue(single.isShowing());
        single.dismiss();

        activity.finish();
        // On a finishing activity no single loader is shown and null is returned.
        assertNull(LoaderCreatorProxy.showLoadingSigle(activity, ""));
    }
}
