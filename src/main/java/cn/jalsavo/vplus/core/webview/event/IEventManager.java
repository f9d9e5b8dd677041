/*
 * Registry of the events a WebView page offers, keyed by the name H5 uses, which also passes page
 * lifecycle and touch signals on to them.
 */
package cn.jalsavo.vplus.core.webview.event;

import android.view.View;

import cn.jalsavo.vplus.core.webview.AbstractWebViewDelegate;

/**
 * 一个WebView页面可处理的事件，按H5调用时使用的事件名登记
 */
public interface IEventManager {

    IEventManager addEvent(String name, BaseEvent event);

    BaseEvent getEvent(String name);

    /**
     * @return 登记的该类型事件，没有时为null
     */
    <T extends BaseEvent> T getEvent(Class<T> clazz);

    /**
     * 将所有事件交给处理它们的WebView页面
     */
    void attach(AbstractWebViewDelegate delegate);

    void onWebDelegatePause();

    void onWebDelegateDestroy();

    void onWebViewTouched(View touchedView);
}
