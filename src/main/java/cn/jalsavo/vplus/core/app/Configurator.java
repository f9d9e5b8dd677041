/*
 * Holds the framework's configuration in one static map keyed by ConfigKeys, reached through a
 * single instance that is created on first use. Setup code chains with… calls, starting from
 * ViewPlus.init, and ends with configure(), which sets CONFIG_READY to true. Readers go through
 * ViewPlus.getConfiguration, which reads the same map. Every setter overwrites the key's previous
 * value, so the last call wins.
 */
package cn.jalsavo.vplus.core.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.joanzapata.iconify.IconFontDescriptor;
import com.joanzapata.iconify.Iconify;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the framework's configuration; every with… call stores one value and returns this.
 */
public final class Configurator {

    /**
     * Static, so the instance and ViewPlus see the same entries. The key type is Object, so keys
     * other than ConfigKeys can be stored too.
     */
    private static final Map<Object, Object> CONFIGS = new HashMap<>();
    /**
     * Created when the class loads and bound to the main looper, so work posted to it runs on the
     * UI thread whichever thread posts it.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Runs once, when Holder is first loaded. It seeds CONFIG_READY as false and stores the
     * handler, so getHandler works before any with… call.
     */
    private Configurator() {
        CONFIGS.put(ConfigKeys.CONFIG_READY, false);
        CONFIGS.put(ConfigKeys.HANDLER, HANDLER);
    }

    /**
     * Holder idiom: the JVM loads Holder, and so builds the instance, only on the first call, and
     * class loading makes that creation thread-safe.
     */
    static Configurator getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Returns the live map itself rather than a copy, so changes made through it are seen by every
     * reader.
     */
    final Map<Object, Object> getConfigs() {
        return CONFIGS;
    }

    public final void configure() {
        CONFIGS.put(ConfigKeys.CONFIG_READY, true);
    }

    /**
     * Shared body of all the setters. Returning this lets calls chain, e.g.
     * init(ctx).withDebug(true).configure().
     */
    private Configurator with(ConfigKeys key, Object value) {
        CONFIGS.put(key, value);
        return this;
    }

    public final Configurator withApplicationContext(Context context) {
        // Stores the application context rather than the one passed in, so keeping it for the
        // app's lifetime does not hold on to an activity.
        return with(ConfigKeys.APPLICATION_CONTEXT, context.getApplicationContext());
    }

    public final Configurator withActivity(Activity activity) {
        return with(ConfigKeys.ACTIVITY, activity);
    }

    public final Configurator withIsDeviceRooted(boolean rooted) {
        return with(ConfigKeys.IS_DEVICE_ROOTED, rooted);
    }

    public final Configurator withVersionCode(int versionCode) {
        return with(ConfigKeys.VERSION_CODE, versionCode);
    }

    public final Configurator withVersionName(String versionName) {
        return with(ConfigKeys.VERSION_NAME, versionName);
    }

    public final Configurator withMode(String mode) {
        return with(ConfigKeys.MODE, mode);
    }

    public final Configurator withDebug(boolean debug) {
        return with(ConfigKeys.DEBUG, debug);
    }

    public final Configurator withThemeColor(int color) {
        return with(ConfigKeys.THEME_COLOR, color);
    }

    public final Configurator withIcon(IconFontDescriptor descriptor) {
        // Registers the icon font with Iconify immediately, then stores the descriptor, so the
        // font is usable even if the ICON key is never read.
        Iconify.with(descriptor);
        return with(ConfigKeys.ICON, descriptor);
    }

    public final Configurator withExitAppWaitTime(long millis) {
        // Stored as a boxed Long, the type readers of EXIT_APP_WAIT_TIME must cast to.
        return with(ConfigKeys.EXIT_APP_WAIT_TIME, millis);
    }

    public final Configurator withWebHost(String host) {
        return with(ConfigKeys.WEB_HOST, host);
    }

    public final Configurator withAllowAccessUrlHosts(String[] hosts) {
        return with(ConfigKeys.ALLOW_ACCESS_URL_HOSTS, hosts);
    }

    public final Configurator withWebUserAgent(String userAgent) {
        return with(ConfigKeys.WEB_USER_AGENT, userAgent);
    }

    public final Configurator withPasswordModulus(String modulus) {
        return with(ConfigKeys.PASSWORD_MODULUS, modulus);
    }

    public final Configurator withAppFirstLaunched(boolean firstLaunched) {
        return with(ConfigKeys.APP_FIRST_LAUNCHED, firstLaunched);
    }

    public final Configurator withStartOtherActivity(boolean started) {
        return with(ConfigKeys.START_OTHER_ACTIVITY, started);
    }

    public final Configurator withStartThirdWebViewDelegateFlag(boolean started) {
        return with(ConfigKeys.START_THIRD_WEB_VIEW_DELEGATE, started);
    }

    public final Configurator withSelfH5CommParams(Map<String, String> params) {
        return with(ConfigKeys.SELF_H5_COMM_PARAMS, params);
    }

    private static final class Holder {
        private static final Configurator INSTANCE = new Configurator();
    }
}
