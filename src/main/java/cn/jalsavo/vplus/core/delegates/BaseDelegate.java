/*
 * Base page built on the fragmentation library's SupportFragment. onCreateView asks the subclass
 * for a layout id or a View, wraps it in a SwipeBackLayout, binds ButterKnife fields against that
 * wrapper and then calls onBindView. onDestroyView releases the binding. SwipeBackLayout watches
 * touches that begin near the left edge and, once dragged far enough, pops the page through its
 * delegate; it reads mSwipeBackEnable directly.
 */
package cn.jalsavo.vplus.core.delegates;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import cn.jalsavo.vplus.core.exception.ViewPlusRuntimeException;
import me.yokeyword.fragmentation.SupportFragment;

/**
 * A page of the framework: its view comes from setLayout(), is bound with ButterKnife (the
 * page's generated _ViewBinding class) and handed to onBindView; the bindings are cleared when the
 * view is destroyed. A page can be swiped back (dragged from the left edge to pop it) unless
 * setSwipeBackEnable(false).
 */
public abstract class BaseDelegate extends SupportFragment {

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null whenever the page has no
     * view.
     */
    private Unbinder mUnbinder;
    /**
     * Read by SwipeBackLayout at each touch-down, so a change takes effect from the next gesture.
     */
    private boolean mSwipeBackEnable = true;

    /**
     * The page's layout: a layout resource id, or a View.
     */
    public abstract Object setLayout();

    /**
     * Called once the page's view is inflated and its fields are bound.
     */
    public abstract void onBindView(@Nullable Bundle savedInstanceState, @NonNull View rootView);

    /**
     * The kind of page popToRoot() goes back to: the lowest page of the stack that is one.
     */
    public Class<? extends BaseDelegate> getRootClazz() {
        return BaseDelegate.class;
    }

    /**
     * The page's title bar, which the status bar is fitted above; null when the page has none.
     */
    public View titleBar() {
        return null;
    }

    public void setSwipeBackEnable(boolean enable) {
        mSwipeBackEnable = enable;
    }

    /**
     * Pops every page above the lowest page of getRootClazz() in this page's stack.
     */
    public void popToRoot() {
        popTo(getRootClazz());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final Object layout = setLayout();
        final View content;
        if (layout instanceof Integer) {
            // attachToRoot is false because the fragment framework attaches the returned view
            // itself; container still supplies the layout params.
            content = inflater.inflate((Integer) layout, container, false);
        } else if (layout instanceof View) {
            content = (View) layout;
        } else {
            // Any other return value, null included, fails here instead of producing an empty
            // page.
            throw new ViewPlusRuntimeException("setLayout() must return a layout id or a View");
        }
        // The wrapper, not the content, becomes the fragment's view, so swipe handling covers the
        // whole page.
        final View rootView = new SwipeBackLayout(this, content);
        // Binds against the wrapper, whose child is the content, so ids inside the layout are
        // still found. It must run before onBindView so subclasses see their bound fields.
        mUnbinder = ButterKnife.bind(this, rootView);
        onBindView(savedInstanceState, rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding clears the bound fields so the destroyed views are no longer reachable through
        // them. Setting mUnbinder to null keeps a later call from unbinding again.
        if (mUnbinder != null) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
    }

    /**
     * Holds the page's view; a drag that starts at its left edge moves the view along and pops
     * the page when let go past a third of the width.
     */
    private static final class SwipeBackLayout extends FrameLayout {
        private final BaseDelegate mDelegate;
        private final View mContent;
        /**
         * Width of the strip where a drag must start, in pixels: 20dp, e.g. 60px at density 3.
         */
        private final float mEdge;
        /**
         * The system distance a finger may move before the movement counts as a drag.
         */
        private final int mTouchSlop;
        private float mDownX;
        private float mDownY;
        /**
         * mTracking is true from a touch-down inside the strip while swipe-back is allowed.
         * mDragging becomes true once the move is clearly to the right.
         */
        private boolean mTracking;
        private boolean mDragging;

        SwipeBackLayout(BaseDelegate delegate, View content) {
            super(content.getContext());
            mDelegate = delegate;
            mContent = content;
            Context context = content.getContext();
            mEdge = 20 * context.getResources().getDisplayMetrics().density;
            mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        private boolean canSwipeBack() {
            // Also requires at least one back-stack entry in the fragment manager that holds the
            // page, so a page is never swiped away while that back stack is empty.
            return mDelegate.mSwipeBackEnable && mDelegate.isAdded()
                    && mDelegate.getParentFragmentManager().getBackStackEntryCount() > 0;
        }

        private void track(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getX();
                    mDownY = event.getY();
                    // Decided once per gesture, at the down event. A touch that starts right of
                    // the strip is never tracked.
                    mTracking = mDownX <= mEdge && canSwipeBack();
                    mDragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getX() - mDownX;
                    // Becomes a drag only past the slop and when the move is more horizontal than
                    // vertical. With a slop of 24, dx 30 / dy 10 starts a drag but dx 30 / dy 40
                    // does not, which leaves vertical scrolling to the content.
                    if (mTracking && !mDragging && dx > mTouchSlop && dx > Math.abs(event.getY() - mDownY)) {
                        mDragging = true;
                    }
                    if (mDragging) {
                        // Clamped at 0, so dragging back past the starting point never moves the
                        // page to the left.
                        mContent.setTranslationX(Math.max(0, dx));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mDragging) {
                        if (event.getActionMasked() == MotionEvent.ACTION_UP
                                && mContent.getTranslationX() > getWidth() / 3f) {
                            mDelegate.pop();
                        } else {
                            mContent.animate().translationX(0).start();
                        }
                    }
                    mTracking = false;
                    mDragging = false;
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Intercepts only once dragging starts, so taps and scrolls reach the content until
            // the gesture turns into a swipe. From then on, events come to onTouchEvent.
            track(event);
            return mDragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            track(event);
            // Claiming the events while tracking keeps the rest of the gesture here when no child
            // consumed the down.
            return mTracking || mDragging;
        }
    }
}
