/*
 * Stand-in for the uni-app runtime's module with a life end (host program, not served): the
 * runtime calls destroy() when the page instance goes away.
 */
package io.dcloud.feature.uniapp.common;

public abstract class UniDestroyableModule extends UniModule {
    public abstract void destroy();
}
