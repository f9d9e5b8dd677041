/*
 * Stand-in for SmartRefreshLayout 1.x's RefreshLayout interface (not served by any registry):
 * the members the framework calls; implemented by the stand-in SmartRefreshLayout.
 */
package com.scwang.smartrefresh.layout.api;

/**
 * This stub declares only two members; the real interface has many more.
 */
public interface RefreshLayout {

    RefreshLayout setEnableRefresh(boolean enabled);

    RefreshLayout finishRefresh();
}
