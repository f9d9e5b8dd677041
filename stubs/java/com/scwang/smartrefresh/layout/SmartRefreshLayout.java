/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which no registry serves
 * (the served 2.x kernel is built on the old support library and does not link with AndroidX):
 * a replacement with the members the framework calls, handing the pull gesture, the spinner and
 * the refresh callback on to the served AndroidX SwipeRefreshLayout.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/**
 * This stub extends SwipeRefreshLayout, unlike the real layout, so it has no custom headers,
 * footers or load-more. The pull gesture and the spinner are SwipeRefreshLayout's.
 */
public class SmartRefreshLayout extends SwipeRefreshLayout implements RefreshLayout {

    public SmartRefreshLayout(Context context) {
        super(context);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Whether a pull on the content starts a refresh.
     */
    @Override
    public RefreshLayout setEnableRefresh(boolean enabled) {
        setEnabled(enabled);
        return this;
    }

    /**
     * (The 1.x listener type is named in full: inside this class the simple name is the inherited
     * SwipeRefreshLayout.OnRefreshListener.)
     */
    public RefreshLayout setOnRefreshListener(com.scwang.smartrefresh.layout.listener.OnRefreshListener listener) {
        if (listener == null) {
            super.setOnRefreshListener(null);
        } else {
            super.setOnRefreshListener(() -> listener.onRefresh(this));
        }
        return this;
    }

    /**
     * Ends the refresh in progress and hides the spinner.
     */
    @Override
    public RefreshLayout finishRefresh() {
        setRefreshing(false);
        return this;
    }
}
