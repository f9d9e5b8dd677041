/*
 * Stand-in for rxhttp's RxHttpPlugins (rxhttp is served by no registry here): a small replacement
 * written from this project's calls. Holds the OkHttpClient every request goes through, the debug
 * flag and the hook that adds the common parameters and headers to each request.
 */
package rxhttp;

import android.util.Log;

import io.reactivex.rxjava3.functions.Consumer;

import okhttp3.OkHttpClient;

import rxhttp.wrapper.param.Param;

public final class RxHttpPlugins {

    private static final RxHttpPlugins plugins = new RxHttpPlugins();

    private OkHttpClient okClient;
    private boolean debug;
    private Consumer<? super Param> onParamAssembly;

    private RxHttpPlugins() {
    }

    /**
     * Sets the client of every later request that brings none of its own.
     */
    public static RxHttpPlugins init(OkHttpClient okHttpClient) {
        plugins.okClient = okHttpClient;
        return plugins;
    }

    /**
     * When on, each request and the status of its answer go to the log.
     */
    public RxHttpPlugins setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    /**
     * The hook given each request's param before it is sent, unless the param turned assembly off.
     */
    public RxHttpPlugins setOnParamAssembly(Consumer<? super Param> onParamAssembly) {
        this.onParamAssembly = onParamAssembly;
        return this;
    }

    public static synchronized OkHttpClient getOkHttpClient() {
        if (plugins.okClient == null) {
            plugins.okClient = new OkHttpClient();
        }
        return plugins.okClient;
    }

    public static boolean isDebug() {
        return plugins.debug;
    }

    public static void log(String message) {
        if (plugins.debug) {
            Log.d("RxHttp", message);
        }
    }

    /**
     * Runs the assembly hook on the param when the param allows it.
     */
    public static Param onParamAssembly(Param param) throws Throwable {
        Consumer<? super Param> hook = plugins.onParamAssembly;
        if (hook != null && param.isAssemblyEnabled()) {
            hook.accept(param);
        }
        return param;
    }
}
