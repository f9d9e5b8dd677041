/*
 * Keeps, per stage, the H5 function names registered through the onResume and onPause actions, and
 * observes the page's Lifecycle. On each ON_RESUME or ON_PAUSE it calls every name registered for
 * that stage with one success JSON that carries lifeCycle. Registration and dispatch both lock
 * listeners, so they never interleave across threads.
 */
package app.event.request;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import app.event.EventResponse;

import cn.jalsavo.vplus.core.webview.event.BaseEvent;
import cn.jalsavo.vplus.core.webview.event.model.EventParams;
import cn.jalsavo.vplus.core.webview.event.model.EventResData;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.exception.JSBridgeException;

import com.blankj.utilcode.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 页面生命周期事件：H5以动作 onResume / onPause 登记监听函数，
 * 页面进入该阶段时调用这些函数，参数为 {"lifeCycle":"阶段名", "ReturnCode":"000000", …}
 */
public class LifeCycleEventHandler extends BaseEvent implements LifecycleEventObserver {

    private static final String[] LIFE_CYCLES = {"onResume", "onPause"};

    /**
     * Both keys are created in the constructor and never removed, so lookups for a supported stage
     * always find a set; insertion-ordered sets call names in registration order and hold each
     * name once.
     */
    private final Map<String, Set<String>> listeners = new LinkedHashMap<>();

    public LifeCycleEventHandler(LifecycleOwner page) {
        for (String lifeCycle : LIFE_CYCLES) {
            listeners.put(lifeCycle, new LinkedHashSet<>());
        }
        // Lifecycle observers must be added on the main thread; a late observer is brought up to
        // the owner's current state, so a page already resumed fires onResume at once, while no
        // name is registered yet.
        page.getLifecycle().addObserver(this);
    }

    @Override
    public EventResData doAction(EventParams params) throws JSBridgeException {
        final String listener = params.getListener();
        // Rejected before touching the map, so no empty or null name is ever stored.
        if (StringUtils.isEmpty(listener)) {
            throw new JSBridgeException("登记生命周期监听没有传递监听函数名称", "life_cycle_listener_is_empty");
        }
        synchronized (listeners) {
            // Registering the same name twice for one stage keeps a single entry, so it is called
            // once per event.
            listeners.get(params.getAction()).add(listener);
        }
        return EventResponse.success();
    }

    @Override
    public String[] getSupportActions() {
        return LIFE_CYCLES;
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        final String lifeCycle;
        switch (event) {
            case ON_RESUME:
                lifeCycle = "onResume";
                break;
            case ON_PAUSE:
                lifeCycle = "onPause";
                break;
            default:
                // Other events, such as ON_CREATE or ON_STOP, are ignored.
                return;
        }
        // One JSON string is built per event and shared by every listener of that stage.
        final String data = EventResponse.success().putData("lifeCycle", lifeCycle).toJson();
        synchronized (listeners) {
            for (String listener : listeners.get(lifeCycle)) {
                // Calls run while the lock is held, so a registration from another thread waits
                // until all listeners have been called.
                safetyCallH5(listener, data);
            }
        }
    }
}
