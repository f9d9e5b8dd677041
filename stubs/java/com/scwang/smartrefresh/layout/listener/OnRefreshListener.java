/*
 * Stand-in for SmartRefreshLayout 1.x's OnRefreshListener (not served by any registry): told when
 * a pull on the stand-in SmartRefreshLayout asks for a refresh.
 */
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshListener {

    void onRefresh(RefreshLayout refreshLayout);
}
