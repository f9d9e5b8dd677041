/*
 * ShuffleUtil only calls swapWith, so an implementation must exchange both elements' full
 * contents.
 */
package com.lorvatix.mobile.util;

/**
 * An element that can exchange its contents with another in place, so a shuffle can reorder
 * contents while the elements themselves keep their positions.
 */
public interface Swappable<T> {
    void swapWith(T another);
}
