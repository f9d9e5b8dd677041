package com.lorvatix.mobile.sipkeyboard;

/**
 * KeyboardLayout treats NUMBER_KEYBOARD and QWERT_KEYBOARD specially when it shuffles keys.
 */
public enum SIPKeyboardType {
    /**
     * Standard alphanumeric keyboard
     */
    QWERT_KEYBOARD,
    /**
     * Numeric keyboard
     */
    NUMBER_KEYBOARD,
    /**
     * Symbol keyboard
     */
    SYMBOL_KEYBOARD,
    /**
     * Switchable numeric keyboard
     */
    NUMBER_KEYBOARD_SWITCH
}
