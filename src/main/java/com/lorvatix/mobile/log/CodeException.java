/*
 * A checked exception whose public code tells callers why an operation failed.
 * PridaTorText.inputEqualsWith throws it with NO_FIELD or EMPTY_INPUT.
 */
package com.lorvatix.mobile.log;

/**
 * An error of the keyboard library, with a code telling its cause.
 */
public class CodeException extends Exception {

    /** The compared field is missing. */
    public static final int NO_FIELD = 1001;
    /** A field has no input to work on. */
    public static final int EMPTY_INPUT = 1002;

    public final int code;

    public CodeException(int code, String message) {
        super(message);
        this.code = code;
    }
}
