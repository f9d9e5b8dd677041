/*
 * Adds nesting and status-bar handling to BaseDelegate. Each time the fragmentation library
 * reports the page visible, initImmersionBar rebuilds the status bar and fits the subclass's
 * titleBar() below it.
 */
package cn.jalsavo.vplus.core.delegates;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.gyf.immersionbar.ImmersionBar;

/**
 * A page of the web-container framework: a BaseDelegate that may sit inside another page and sets
 * up the status bar each time it becomes the visible page.
 */
public abstract class AbstractViewPlusDelegate extends BaseDelegate {

    /**
     * The status bar set up by the last initImmersionBar().
     */
    protected ImmersionBar mImmersionBar;

    /**
     * The page this one is nested in, or null for a page of the activity's own stack.
     */
    public AbstractViewPlusDelegate getParentDelegate() {
        Fragment parent = getParentFragment();
        // A parent fragment of any other type also gives null.
        return parent instanceof AbstractViewPlusDelegate ? (AbstractViewPlusDelegate) parent : null;
    }

    /**
     * The page's status bar: dark text, with the title bar (if any) moved below the status bar.
     */
    public void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        View titleBar = titleBar();
        if (titleBar != null) {
            mImmersionBar.titleBar(titleBar);
        }
        // init() applies the collected settings, so titleBar and statusBarDarkFont must be set on
        // the builder before it.
        mImmersionBar.statusBarDarkFont(true, 0.2f).init();
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // Runs after super, so the bar is set up again every time the page comes back on top, e.g.
        // after a page above it is popped, not only when it is first shown.
        initImmersionBar();
    }
}
