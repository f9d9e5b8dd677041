package com.lorvatix.mobile.pridator.grid;

/**
 * How a grid field's input changed.
 */
public enum GridPridaTorStateType {
    /** A character was typed. */
    INPUT,
    /** The last character was deleted. */
    DELETE
}
