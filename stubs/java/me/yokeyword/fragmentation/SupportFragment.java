/*
 * Stand-in replacement for the Fragmentation library's page (not served by any registry): an
 * androidx fragment that starts pages on top of itself in its container, pops them through the
 * fragment back stack and reports when it becomes the visible page. Only the members this project
 * calls are here.
 */
package me.yokeyword.fragmentation;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class SupportFragment extends Fragment implements ISupportFragment {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * The activity the page is attached to, set from onAttach on.
     */
    protected FragmentActivity _mActivity;

    private boolean mSupportVisible;

    /**
     * A tag unique to the page; a started page's back-stack entry carries the same name.
     */
    static String tagOf(Fragment fragment) {
        return fragment.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(fragment));
    }

    /**
     * The pages of one stack, root first: the manager's pages in containerId (any container for
     * View.NO_ID) that are not on their way out.
     */
    static List<Fragment> pagesOf(FragmentManager fragmentManager, int containerId) {
        List<Fragment> pages = new ArrayList<>();
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof ISupportFragment && !fragment.isRemoving()
                    && (containerId == View.NO_ID || fragment.getId() == containerId)) {
                pages.add(fragment);
            }
        }
        return pages;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        _mActivity = requireActivity();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view.getBackground() == null && _mActivity instanceof SupportActivity) {
            int background = ((SupportActivity) _mActivity).getDefaultFragmentBackground();
            if (background != 0) {
                view.setBackgroundResource(background);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            dispatchSupportVisible(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatchSupportVisible(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isResumed()) {
            dispatchSupportVisible(!hidden);
        }
    }

    /**
     * Visibility here follows only this page's own resume and hidden state, unlike Fragmentation,
     * which also keeps a child page invisible while its parent page is invisible.
     */
    private void dispatchSupportVisible(boolean visible) {
        if (mSupportVisible == visible) {
            return;
        }
        mSupportVisible = visible;
        if (visible) {
            onSupportVisible();
        } else {
            onSupportInvisible();
        }
    }

    @Override
    public void onSupportVisible() {
    }

    @Override
    public void onSupportInvisible() {
    }

    /**
     * By default a page leaves the back key to the stack, which pops it.
     */
    @Override
    public boolean onBackPressedSupport() {
        return false;
    }

    /**
     * Shows toFragment on top of this page's stack; the page under it is hidden until it is
     * popped.
     */
    public void start(ISupportFragment toFragment) {
        FragmentManager fragmentManager = getParentFragmentManager();
        Fragment to = (Fragment) toFragment;
        String tag = tagOf(to);
        List<Fragment> pages = pagesOf(fragmentManager, getId());
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (!pages.isEmpty()) {
            transaction.hide(pages.get(pages.size() - 1));
        }
        transaction.add(getId(), to, tag).addToBackStack(tag).commitAllowingStateLoss();
    }

    /**
     * Removes the top page of this page's stack. From the root page, the stack's owner goes back
     * instead: the parent page pops, or the activity finishes.
     */
    public void pop() {
        FragmentManager fragmentManager = getParentFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else if (getParentFragment() instanceof SupportFragment) {
            ((SupportFragment) getParentFragment()).pop();
        } else if (_mActivity != null) {
            _mActivity.finish();
        }
    }

    /**
     * Pops every page above the lowest page of this stack that is a targetFragmentClass; nothing
     * happens when no page is one or that page is already on top.
     */
    public void popTo(Class<?> targetFragmentClass) {
        FragmentManager fragmentManager = getParentFragmentManager();
        List<Fragment> pages = pagesOf(fragmentManager, getId());
        for (int i = 0; i < pages.size() - 1; i++) {
            if (targetFragmentClass.isInstance(pages.get(i))) {
                fragmentManager.popBackStack(pages.get(i + 1).getTag(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return;
            }
        }
    }

    /**
     * Runs action on the main thread after what is already queued there (pending page
     * transactions included).
     */
    public void post(Runnable action) {
        HANDLER.post(action);
    }

    /**
     * Closes the soft keyboard of the focused view, or of this page's window.
     */
    public void hideSoftInput() {
        if (_mActivity == null) {
            return;
        }
        View focused = _mActivity.getCurrentFocus();
        View view = focused != null ? focused : getView();
        if (view == null) {
            return;
        }
        InputMethodManager manager =
                (InputMethodManager) _mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
