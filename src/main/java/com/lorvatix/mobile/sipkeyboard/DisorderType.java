package com.lorvatix.mobile.sipkeyboard;

/**
 * Passed to KeyboardLayout.setDisorder. Whether a keyboard is shuffled depends on its
 * SIPKeyboardType as well.
 */
public enum DisorderType {
    /**
     * No disorder
     */
    NONE,
    /**
     * Disorder only numbers
     */
    ONLY_DIGITAL,
    /**
     * Disorder all
     */
    ALL
}
