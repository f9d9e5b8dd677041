/*
 * Static front over Configurator. init stores the application context and returns the configurator
 * for chained setup. The getters read typed values back from its shared map.
 */
package cn.jalsavo.vplus.core.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

/**
 * Entry of the web-container framework: its configuration and the shared main-thread handler.
 */
public final class ViewPlus {

    public static Configurator init(Context context) {
        return getConfigurator().withApplicationContext(context);
    }

    public static Configurator getConfigurator() {
        return Configurator.getInstance();
    }

    /**
     * The stored value of key, typed for the caller; null when it was never set.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getConfiguration(Object key) {
        // The cast is unchecked. A caller that asks for the wrong type gets a ClassCastException
        // where the result is assigned, not on this line.
        return (T) getConfigurator().getConfigs().get(key);
    }

    public static Context getApplicationContext() {
        return getConfiguration(ConfigKeys.APPLICATION_CONTEXT);
    }

    public static Handler getHandler() {
        return getConfiguration(ConfigKeys.HANDLER);
    }

    public static Activity getRootActivity() {
        return getConfiguration(ConfigKeys.ACTIVITY);
    }

    public static boolean IS_DEBUG() {
        Boolean debug = getConfiguration(ConfigKeys.DEBUG);
        // An unset DEBUG counts as false. Unboxing the null directly would throw.
        return debug != null && debug;
    }
}
