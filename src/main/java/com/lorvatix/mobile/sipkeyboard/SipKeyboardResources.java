/*
 * Constant ARGB values and two-entry label arrays for the soft keyboard's keys; every colour has
 * alpha 0xFF, so keys and borders are painted fully opaque.
 */
package com.lorvatix.mobile.sipkeyboard;

/**
 * Colours of the keyboard's keys and the labels of its delete and shift keys.
 */
public final class SipKeyboardResources {

    /** Character keys at rest. */
    public static final int whiteColor = 0xFFFFFFFF;
    /** Character keys while pressed. */
    public static final int keyColor = 0xFFD3D7DC;
    /** Function keys (switch, delete, shift, done) at rest. */
    public static final int keyPressedColor = 0xFFBFC5CC;
    /** Function keys while pressed. */
    public static final int opaqueWhiteColor = 0xFFF2F3F5;
    /** Key borders. */
    public static final int borderColor = 0xFFB0B6BD;

    /** Delete key: its label at rest (0) and while pressed (1). */
    public static final String[] keyIconStrings = {"删除", "删除"};
    /** Shift key: its label with lower case on (0) and upper case on (1). */
    public static final String[] keyIconStringsAlt = {"大写", "小写"};

    /**
     * Private and empty, so the class is never instantiated and only holds constants.
     */
    private SipKeyboardResources() {
    }
}
