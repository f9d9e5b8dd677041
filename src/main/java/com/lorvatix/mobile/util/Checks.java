/*
 * Throws on a null argument with the caller's message and otherwise returns the argument, so a
 * check can wrap an assignment in one expression.
 */
package com.lorvatix.mobile.util;

/**
 * Argument checks of the keyboard and logging libraries.
 */
public final class Checks {

    private Checks() {
    }

    /**
     * @return value, when it is not null
     * @throws NullPointerException with message when value is null
     */
    public static <T> T notNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
