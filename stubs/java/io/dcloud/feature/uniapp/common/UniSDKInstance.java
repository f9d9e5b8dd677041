/*
 * Stand-in for the uni-app runtime's page instance (host program, not served): what a module
 * reaches its host through; here only the context the page runs in.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
