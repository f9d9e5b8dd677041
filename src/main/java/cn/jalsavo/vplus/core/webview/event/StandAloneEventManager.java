/*
 * Holds one page's events in registration order and relays attach, pause, destroy and touch to
 * each of them in that order.
 */
package cn.jalsavo.vplus.core.webview.event;

import android.view.View;

import cn.jalsavo.vplus.core.webview.AbstractWebViewDelegate;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 单个页面自有的事件管理器
 */
public class StandAloneEventManager implements IEventManager {

    /**
     * Keeps registration order. Adding a second event under an existing name replaces the first
     * one but keeps that name's original position.
     */
    private final Map<String, BaseEvent> mEvents = new LinkedHashMap<>();

    public static StandAloneEventManager newInstance() {
        return new StandAloneEventManager();
    }

    @Override
    public StandAloneEventManager addEvent(String name, BaseEvent event) {
        mEvents.put(name, event);
        return this;
    }

    @Override
    public BaseEvent getEvent(String name) {
        return mEvents.get(name);
    }

    @Override
    public <T extends BaseEvent> T getEvent(Class<T> clazz) {
        // Returns the first registered event of that class or a subclass, so when two events
        // match, the earlier one wins.
        for (BaseEvent event : mEvents.values()) {
            if (clazz.isInstance(event)) {
                return clazz.cast(event);
            }
        }
        return null;
    }

    @Override
    public void attach(AbstractWebViewDelegate delegate) {
        // Only the events present now are attached; an event added later stays unattached until
        // attach runs again.
        for (BaseEvent event : mEvents.values()) {
            event.attach(delegate, this);
        }
    }

    @Override
    public void onWebDelegatePause() {
        for (BaseEvent event : mEvents.values()) {
            event.onWebDelegatePause();
        }
    }

    @Override
    public void onWebDelegateDestroy() {
        for (BaseEvent event : mEvents.values()) {
            event.onWebDelegateDestroy();
        }
    }

    @Override
    public void onWebViewTouched(View touchedView) {
        for (BaseEvent event : mEvents.values()) {
            event.onWebViewTouchedListener(touchedView);
        }
    }
}
