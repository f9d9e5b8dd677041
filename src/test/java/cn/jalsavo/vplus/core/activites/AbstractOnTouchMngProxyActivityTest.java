/*
 * Hosts AbstractBaseView pages in a container activity and checks page navigation and WebView
 * touch reporting. ContainerActivity supplies a titled root page. Tests start pages on top of it
 * with start, leave them by the back key or by the title bar's back and close buttons, and read
 * the stack through getTopFragment. Fragment transactions and view updates run on the main looper,
 * so every step is followed by idle before anything is asserted. WebPage lays out a header over a
 * WebView and records what the activity reports as touched.
 */
package cn.jalsavo.vplus.core.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.jalsavo.vplus.core.app.ViewPlus;
import cn.jalsavo.vplus.core.delegates.AbstractViewPlusDelegate;

import com.melvitix.ynrcc.openapi.R;
import com.melvitix.ynrcc.openapi.activity.AbstractBaseView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The container activity with AbstractBaseView pages: root page, start, back
 * (key and title bar), close to the root, and touches on a page's WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class AbstractOnTouchMngProxyActivityTest {

    /** A page as the sign-up pages are made: AbstractBaseView, bound by its _ViewBinding. */
    public static class TitledPage extends AbstractBaseView {
        /**
         * Counts goBack calls, so a test can tell that the page's own back handling ran.
         */
        int backs;

        static TitledPage titled(String title) {
            // The title travels in the fragment arguments; getTitle reads it back with
            // requireArguments, which throws if a page was made without them.
            TitledPage page = new TitledPage();
            Bundle args = new Bundle();
            args.putString("title", title);
            page.setArguments(args);
            return page;
        }

        @Override
        public String getTitle() {
            return requireArguments().getString("title");
        }

        @Override
        public Object setLayout() {
            // A layout resource id; WebPage returns a built View instead, so setLayout takes
            // either.
            return R.layout.viewplus_title_bar;
        }

        @Override
        public void goBack() {
            // Counted before super.goBack, so the count includes the back that pops this page.
            backs++;
            super.goBack();
        }
    }

    /** A page with a WebView under a title line, listening for touches on it. */
    public static class WebPage extends AbstractViewPlusDelegate
            implements AbstractOnTouchMngProxyActivity.OnWebViewTouchedListener {
        final List<View> touched = new ArrayList<>();
        WebView webView;
        View header;

        @Override
        public Object setLayout() {
            // A vertical layout with a 100 px header above a 200 px WebView, both full width; the
            // touch test relies on these heights.
            LinearLayout layout = new LinearLayout(requireContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            header = new View(requireContext());
            layout.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
            webView = new WebView(requireContext());
            layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200));
            return layout;
        }

        @Override
        public void onBindView(@Nullable Bundle savedInstanceState, @NonNull View rootView) {
        }

        @Override
        public void onWebViewTouchedListener(View touchedView) {
            touched.add(touchedView);
        }
    }

    public static class ContainerActivity extends AbstractOnTouchMngProxyActivity {
        @Override
        public AbstractViewPlusDelegate setRootDelegate() {
            return TitledPage.titled("root page");
        }

        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Set after super.onCreate; the first test expects the root page's view background to
            // be this colour.
            setDefaultFragmentBackground(R.color.fragment_bgc);
        }
    }

    private ContainerActivity activity;

    @Before
    public void setUp() {
        // AbstractBaseView reads this setting when it is loaded (SslManager sets it in the SDK).
        ViewPlus.init(RuntimeEnvironment.getApplication()).withExitAppWaitTime(2000L);
        activity = Robolectric.buildActivity(ContainerActivity.class).setup().get();
        // Lets the root page's transaction finish so that top() finds it.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TitledPage top() {
        return (TitledPage) activity.getTopFragment();
    }

    private void pressBack() {
        // A full press, down then up; the looper then runs the resulting pop.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void showsTheRootPageWithItsTitleAndTheDefaultBackground() {
        TitledPage root = top();
        assertTrue(root.isVisible());
        assertEquals("root page", root.centerTitleView.getText().toString());
        // bound by AbstractBaseView_ViewBinding, close hidden by onBindView
        assertSame(root.getView().findViewById(R.id.title_bar), root.mCommonTitleBar);
        assertEquals(View.GONE, root.mRLCommonTitleClose.getVisibility());
        assertEquals(activity.getResources().getColor(R.color.fragment_bgc, null),
                ((ColorDrawable) root.getView().getBackground()).getColor());
    }

    @Test
    public void startedPagesGoOnTopAndBackPopsThemThenLeavesTheActivity() {
        TitledPage root = top();
        TitledPage second = TitledPage.titled("second");
        root.start(second);
        idle();
        assertSame(second, top());
        // Starting a page hides the one below rather than removing it, so back can show it again.
        assertTrue(root.isHidden());
        assertEquals("second", second.centerTitleView.getText().toString());

        pressBack();
        // The back key reached the top page's goBack exactly once, and that popped the page.
        assertEquals(1, second.backs);
        assertSame(root, top());
        assertFalse(root.isHidden());
        // the popped page's view bindings were cleared
        assertNull(second.mCommonTitleBar);

        // the title bar's back button takes the same way; on the root page it closes the container
        root.getView().findViewById(R.id.toolbar_back).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeReturnsToTheRootPage() {
        TitledPage root = top();
        TitledPage second = TitledPage.titled("second");
        root.start(second);
        idle();
        TitledPage third = TitledPage.titled("third");
        second.start(third);
        idle();
        assertSame(third, top());

        // Close from three pages deep goes straight to the root, not one step back, and leaves the
        // activity open.
        third.getView().findViewById(R.id.toolbar_close).performClick();
        idle();
        assertSame(root, top());
        assertTrue(root.isVisible());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void touchesOnTheTopPagesWebViewAreReported() {
        WebPage page = new WebPage();
        top().start(page);
        idle();
        assertSame(page, activity.getTopFragment());
        // Robolectric's WebView leaves its frame to the (absent) browser engine: set the one its
        // layout gives it, below the 100 px header
        ReflectionHelpers.setField(page.webView, "mTop", 100);
        // This is the same width as the header, since both match the parent, so the frame runs
        // from 100 to 300 px down the page.
        ReflectionHelpers.setField(page.webView, "mRight", page.header.getWidth());
        ReflectionHelpers.setField(page.webView, "mBottom", 300);

        // A touch at the header's centre, 50 px down, is not reported; one at the WebView's
        // centre, 200 px down, is reported once for the down and up pair.
        touch(page.header);
        assertTrue(page.touched.isEmpty());
        touch(page.webView);
        assertEquals(1, page.touched.size());
        assertSame(page.webView, page.touched.get(0));
    }

    private void touch(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Centre of the view in screen coordinates: its on-screen origin plus half its width and
        // height.
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up share one time and position, so the pair is a tap at the centre; both are
        // sent through the activity, not to the view.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
        activity.dispatchTouchEvent(down);
        activity.dispatchTouchEvent(up);
        idle();
    }
}
