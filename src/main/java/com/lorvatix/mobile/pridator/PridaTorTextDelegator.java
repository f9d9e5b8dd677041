package com.lorvatix.mobile.pridator;

/**
 * Told about a PridaTorText's keyboard and input.
 */
public interface PridaTorTextDelegator {

    /** The keyboard (keyboardHeight pixels high) has just been removed. */
    void afterKeyboardHidden(PridaTorText v, int keyboardHeight);

    /** The keyboard (keyboardHeight pixels high) is about to show. */
    void beforeKeyboardShow(PridaTorText v, int keyboardHeight);

    /** The keyboard's done key was tapped; the keyboard is hidden. */
    void afterClickDown(PridaTorText v);

    /** The input's length went from before to after characters. */
    void onTextChangeListener(int before, int after);
}
