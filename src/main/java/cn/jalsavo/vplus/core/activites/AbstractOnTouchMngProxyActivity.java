/*
 * Container activity that hosts the framework's pages in one FrameLayout. It loads the root page
 * only on a fresh start. On every touch-down it finds the innermost visible view under the finger.
 * When that view is a WebView and the top page implements OnWebViewTouchedListener, the page is
 * told before the touch is dispatched normally.
 */
package cn.jalsavo.vplus.core.activites;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import cn.jalsavo.vplus.core.R;
import cn.jalsavo.vplus.core.delegates.AbstractViewPlusDelegate;
import me.yokeyword.fragmentation.ISupportFragment;
import me.yokeyword.fragmentation.SupportActivity;

/**
 * The container activity of the framework's pages: it shows setRootDelegate() as the root of its
 * page stack, hands the back key to the top page, and tells the top page when a touch lands on a
 * WebView (OnWebViewTouchedListener), e.g. so the web events can hide their own keyboards.
 */
public abstract class AbstractOnTouchMngProxyActivity extends SupportActivity {

    /**
     * The root page; asked for once, when the activity is first created.
     */
    public abstract AbstractViewPlusDelegate setRootDelegate();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The container gets the delegate_container id so that loadRootFragment and the fragment
        // manager can find it again after a restart.
        final FrameLayout container = new FrameLayout(this);
        container.setId(R.id.delegate_container);
        setContentView(container);
        // After a restart the fragment manager brings the saved pages back itself.
        if (savedInstanceState == null) {
            loadRootFragment(R.id.delegate_container, setRootDelegate());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, so one gesture notifies the page at most once. The check
        // runs before super dispatches the event, so the page hears of the touch even when a child
        // consumes it.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dispatchWebViewTouched(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    private void dispatchWebViewTouched(MotionEvent ev) {
        final ISupportFragment top = getTopFragment();
        if (!(top instanceof OnWebViewTouchedListener)) {
            return;
        }
        // Raw screen coordinates are used because touchedView compares them with
        // getLocationOnScreen.
        final View touched = touchedView(getWindow().getDecorView(), (int) ev.getRawX(), (int) ev.getRawY());
        if (touched instanceof WebView) {
            ((OnWebViewTouchedListener) top).onWebViewTouchedListener(touched);
        }
    }

    /**
     * The innermost visible view under the screen point (x, y), top-most first; a WebView counts
     * as one view with its insides.
     */
    private static View touchedView(View view, int x, int y) {
        // A view that isn't VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The left and top edges are inclusive and the right and bottom edges exclusive: a view
        // 100 px wide at screen x 0 covers x 0 to 99.
        if (x < location[0] || y < location[1]
                || x >= location[0] + view.getWidth() || y >= location[1] + view.getHeight()) {
            return null;
        }
        // WebView is a ViewGroup but is returned as a whole, so views inside it are never reported
        // and the listener always gets the WebView itself.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            final ViewGroup group = (ViewGroup) view;
            // Children are searched from last to first because later children draw on top; the
            // first hit wins.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                final View hit = touchedView(group.getChildAt(i), x, y);
                if (hit != null) {
                    return hit;
                }
            }
        }
        // Reached when no child contains the point, so the group itself counts as the touched
        // view.
        return view;
    }

    /**
     * A top page that wants to hear of touches on its WebView.
     */
    public interface OnWebViewTouchedListener {
        void onWebViewTouchedListener(View touchedView);
    }
}
