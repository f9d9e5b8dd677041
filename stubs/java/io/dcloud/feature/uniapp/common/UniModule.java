/*
 * Stand-in for the uni-app runtime's module base class (host program, not served): the runtime
 * creates the module and hands it the page instance before any JS call.
 */
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
    /** The older name under which modules reach the same instance. */
    public UniSDKInstance mWXSDKInstance;

    public void setUniSDKInstance(UniSDKInstance instance) {
        mUniSDKInstance = instance;
        mWXSDKInstance = instance;
    }
}
