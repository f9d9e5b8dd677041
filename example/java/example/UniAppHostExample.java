/*
 * Drives the plugin modules through a scripted session under Robolectric. run reads a JSON script,
 * starts BankServer, points TestConfig's host and web URLs at it and builds a HostActivity. It
 * then either calls a module method through call or taps a dialog button through tap for each
 * step, and pumps the main looper after every step. Modules are made once per class name and kept
 * in modules, so later steps share one instance and its state. Callbacks only append to events;
 * report prints and clears them, opens started activities and prints each new dialog once,
 * remembered in lastDialog.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import bankstandin.BankServer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvitix.ynrcc.openapi.config.TestConfig;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The project's start: plays the uni-app host of the two plugin modules on Robolectric (the
 * Android host). It starts the bank stand-in on 127.0.0.1, points the SDK at it, opens a host
 * activity, loads the modules as the uni-app runtime would and calls their JS methods in the order
 * and with the options of example/input.json (or -Dexample.input=FILE), pumping the main looper as the host's loop would. It
 * prints every JS callback, each activity and dialog that opens, and the host window's secure flag.
 * Run: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHostExample {

    /** The uni-app page that hosts the modules. */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle("uni-app page");
        }
    }

    /**
     * Module instances by fully qualified class name, filled lazily by call, so each class gets
     * one instance bound to the host activity for the whole run.
     */
    private final Map<String, UniModule> modules = new HashMap<>();
    /**
     * Lines recorded by callbacks whenever they fire; report prints them in arrival order and then
     * clears the list.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The dialog report last printed, so a dialog still showing across several pumps is described
     * only once.
     */
    private Dialog lastDialog;
    /**
     * Set in run before any step; call binds new modules to it and reads its window flags after
     * no-argument methods.
     */
    private HostActivity host;

    @Test
    public void run() throws Exception {
        // Reads the whole script as UTF-8 from the path in system property example.input; its top
        // level must be an object holding waitMillis and steps.
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(
                new File(System.getProperty("example.input")).toPath()), StandardCharsets.UTF_8));
        // Started before the try, so the stop in finally only runs for a server that came up.
        BankServer bank = BankServer.start();
        try {
            // Both base URLs are set before the first step runs, each under its own path on the
            // local server.
            TestConfig.setHostUrl(bank.url("pweb/"));
            TestConfig.setWebUrl(bank.url("openbank/"));
            System.out.println("bank stand-in on " + bank.url(""));
            // setup drives the activity through create, start and resume, so modules get a live,
            // visible activity.
            host = Robolectric.buildActivity(HostActivity.class).setup().get();
            // getLongValue yields 0 when waitMillis is missing; pump then skips its wait loop and
            // only idles and reports once.
            long wait = input.getLongValue("waitMillis");
            JSONArray steps = input.getJSONArray("steps");
            for (int i = 0; i < steps.size(); i++) {
                JSONObject step = steps.getJSONObject(i);
                // A step with userTaps is a tap whatever other keys it has; otherwise module,
                // method and options are read, and options may be null.
                if (step.containsKey("userTaps")) {
                    tap(step.getString("userTaps"));
                } else {
                    call(step.getString("module"), step.getString("method"), step.getJSONObject("options"));
                }
                // Pumping after every step, taps included, lets posted work, callbacks and started
                // activities surface before the next step.
                pump(wait);
            }
        } finally {
            bank.stop();
        }
    }

    /** Calls a module's @UniJSMethod as the runtime does: options, then one callback per parameter left. */
    private void call(String moduleClass, String name, JSONObject options) throws Exception {
        // The first call for a class instantiates it through its no-argument constructor and binds
        // a UniSDKInstance around host; later calls reuse that instance.
        UniModule module = modules.get(moduleClass);
        if (module == null) {
            module = (UniModule) Class.forName(moduleClass).getDeclaredConstructor().newInstance();
            module.setUniSDKInstance(new UniSDKInstance(host));
            modules.put(moduleClass, module);
        }
        String label = module.getClass().getSimpleName() + "." + name;
        System.out.println("\n>> " + label + (options == null ? "()" : "(" + options.toJSONString() + ")"));
        // getMethods covers public methods, inherited ones included; the first public method with
        // that name carrying @UniJSMethod is used, and no other overload is tried.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int p = 0; p < types.length; p++) {
                    // Each UniJSCallback parameter gets its own recording callback labelled with
                    // its position, and every other parameter gets options; e.g. (JSONObject,
                    // UniJSCallback, UniJSCallback) receives options, callback 1, callback 2.
                    args[p] = types[p] == UniJSCallback.class ? callback(label + " callback " + p) : options;
                }
                try {
                    // An exception thrown by the method itself is printed and the run goes on;
                    // other reflection failures propagate out of run.
                    method.invoke(module, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    System.out.println("   " + label + " threw " + e.getCause());
                }
                // Only after a no-parameter method is the host window's FLAG_SECURE reported,
                // masked out of the window attribute flags.
                if (types.length == 0) {
                    int secure = host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE;
                    System.out.println("   host window FLAG_SECURE " + (secure != 0 ? "set" : "clear"));
                }
                return;
            }
        }
        // Reached when no public annotated method has that name; the step is skipped rather than
        // failing the run.
        System.out.println("   no @UniJSMethod " + label);
    }

    /**
     * Both invoke and invokeAndKeepAlive only record a line with the JSON of data; nothing goes
     * back to the module, so a callback may fire any number of times.
     */
    private UniJSCallback callback(String label) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                events.add(label + " " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                events.add(label + " (kept alive) " + JSON.toJSONString(data));
            }
        };
    }

    /** The user's answer to the dialog on screen: taps its button with that text. */
    private void tap(String text) {
        // Only the most recently shown dialog is searched; with none, or with no shown TextView
        // carrying exactly that text, the tap is only reported.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog == null ? null : find(dialog.getWindow().getDecorView(), text);
        System.out.println("\n>> user taps \"" + text + "\"" + (button == null ? ": no such button on screen" : ""));
        if (button != null) {
            button.performClick();
        }
    }

    /**
     * Depth-first search returning the first shown TextView whose text equals text exactly; a
     * Button is a TextView, so buttons match by their label.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper as the host's loop would, until JS hears back, an activity opens or the time is up. */
    private void pump(long millis) throws InterruptedException {
        // Polls every 50 ms until report says a callback arrived or an activity opened, or until
        // millis run out; a new dialog alone does not end the wait.
        long end = System.currentTimeMillis() + millis;
        boolean seen = false;
        while (!seen && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            seen = report();
            if (!seen) {
                Thread.sleep(50);
            }
        }
        // One last idle and report after the loop, so work posted by the last report, such as an
        // activity just opened, is flushed and printed even when the wait ended early or was zero.
        shadowOf(Looper.getMainLooper()).idle();
        report();
    }

    private boolean report() {
        // Returns true when any callback line was printed or any activity with a component was
        // opened; implicit intents are printed but do not count.
        boolean seen = false;
        for (String event : events) {
            System.out.println("   JS " + event);
            seen = true;
        }
        events.clear();
        Intent intent;
        // Drains the queue of started activities; an intent with no component is only printed,
        // since there is no class to build.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                System.out.println("   intent sent: " + intent.getAction() + " " + extras(intent));
                continue;
            }
            System.out.println("   activity opens: " + intent.getComponent().getClassName() + " " + extras(intent));
            // Opening may start further activities, which this same loop then picks up.
            open(intent);
            seen = true;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is showing and differs from the last printed one is described.
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            List<String> texts = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), texts);
            System.out.println("   dialog shows: " + String.join(" | ", texts));
        }
        return seen;
    }

    private void open(Intent intent) {
        try {
            // The class is loaded by name and built with the intent so it sees the same extras;
            // any failure, including a class that is not an Activity, is printed and the run
            // continues.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("   activity is up: " + activity.getClass().getSimpleName());
        } catch (Throwable e) {
            System.out.println("   activity failed to open: " + e);
        }
    }

    /**
     * Flattens extras to a JSON object of strings: object arrays through Arrays.toString,
     * everything else through String.valueOf; e.g. a String[] {"a","b"} under key k becomes
     * {"k":"[a, b]"}.
     */
    private static String extras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return "{}";
        }
        JSONObject json = new JSONObject();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            json.put(key, value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : String.valueOf(value));
        }
        return json.toJSONString();
    }

    /**
     * Gathers the non-empty text of every shown TextView in tree order, with newlines turned into
     * spaces, for the one-line dialog report.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
