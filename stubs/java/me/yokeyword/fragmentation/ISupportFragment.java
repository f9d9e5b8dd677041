/*
 * Stand-in replacement for the Fragmentation library's page interface (not served by any
 * registry): what the page stack of SupportActivity / SupportFragment asks of a page.
 */
package me.yokeyword.fragmentation;

public interface ISupportFragment {

    /**
     * The back key, handed to the top page first; true when the page has dealt with it, false to
     * let the stack pop the page.
     */
    boolean onBackPressedSupport();

    /**
     * The page has come to the top of its stack and is resumed.
     */
    void onSupportVisible();

    /**
     * The page is covered by another one, or paused.
     */
    void onSupportInvisible();
}
