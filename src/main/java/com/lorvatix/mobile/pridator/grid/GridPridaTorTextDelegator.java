package com.lorvatix.mobile.pridator.grid;

/**
 * Told about a GridPridaTorText's keyboard and input.
 */
public interface GridPridaTorTextDelegator {

    /** The keyboard's done key was tapped; the keyboard is hidden. */
    void afterClickDown(GridPridaTorText v);

    /** The keyboard (keyboardHeight pixels high) has just been removed. */
    void afterKeyboardHidden(GridPridaTorText v, int keyboardHeight);

    /** The keyboard (keyboardHeight pixels high) is about to show. */
    void beforeKeyboardShow(GridPridaTorText v, int keyboardHeight);

    /** A character was typed or deleted. */
    void onTextSizeChange(GridPridaTorStateType type);

    /** The last box was filled. */
    void onInputComplete(GridPridaTorText v);
}
