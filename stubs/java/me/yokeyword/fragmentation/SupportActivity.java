/*
 * Stand-in replacement for the Fragmentation library's activity (not served by any registry): an
 * AppCompat activity that holds a stack of pages (androidx fragments in one container) and hands
 * the back key to the top page. Only the members this project calls are here.
 */
package me.yokeyword.fragmentation;

import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

public class SupportActivity extends AppCompatActivity {

    private int mDefaultFragmentBackground;

    /**
     * The background every page's view gets when its layout sets none.
     */
    public void setDefaultFragmentBackground(@DrawableRes int backgroundRes) {
        mDefaultFragmentBackground = backgroundRes;
    }

    public int getDefaultFragmentBackground() {
        return mDefaultFragmentBackground;
    }

    /**
     * Puts the first page of the stack into the container; it stays under every page started
     * later.
     */
    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        Fragment fragment = (Fragment) toFragment;
        getSupportFragmentManager().beginTransaction()
                .add(containerId, fragment, SupportFragment.tagOf(fragment))
                .commitAllowingStateLoss();
    }

    /**
     * The page on top of the activity's stack, or null before the root page is added.
     */
    public ISupportFragment getTopFragment() {
        List<Fragment> pages = SupportFragment.pagesOf(getSupportFragmentManager(), View.NO_ID);
        return pages.isEmpty() ? null : (ISupportFragment) pages.get(pages.size() - 1);
    }

    @Override
    public void onBackPressed() {
        // Only the top page of the activity's own fragment manager is asked here, not a page
        // nested inside it, unlike Fragmentation, which offers the back key to the deepest active
        // child page first and then to each parent.
        ISupportFragment top = getTopFragment();
        if (top != null && top.onBackPressedSupport()) {
            return;
        }
        onBackPressedSupport();
    }

    /**
     * Back that no page took: pops the top page, or leaves the activity from its root page.
     */
    public void onBackPressedSupport() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            ActivityCompat.finishAfterTransition(this);
        }
    }
}
