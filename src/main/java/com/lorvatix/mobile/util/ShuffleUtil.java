/*
 * Collects the elements that no fixed value matches, then runs one Fisher-Yates pass over them, or
 * two separate passes over two slices of them in shuffleWithCount. Swaps go through Swappable, so
 * the list keeps its order and only contents move; fixed elements are never touched.
 */
package com.lorvatix.mobile.util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Shuffles the contents of a list's elements in place (through {@link Swappable#swapWith}),
 * leaving alone every element that a matcher pairs with one of the fixed values.
 */
public final class ShuffleUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    private ShuffleUtil() {
    }

    /**
     * Tells whether an element corresponds to a value.
     */
    public interface Matcher<T, V> {
        boolean matches(T item, V value);
    }

    /**
     * Shuffles all elements that match none of fixedValues among themselves.
     */
    public static <T extends Swappable<T>, V> void shuffle(List<T> items, Collection<V> fixedValues,
                                                        Matcher<T, V> matcher) {
        shuffleGroup(movable(items, fixedValues, matcher));
    }

    /**
     * Like {@link #shuffle}, but the first count movable elements are shuffled only among
     * themselves and the rest among themselves, so a leading group (a row of digits) keeps its
     * place.
     */
    public static <T extends Swappable<T>, V> void shuffleWithCount(List<T> items, Collection<V> fixedValues,
                                                                 Matcher<T, V> matcher, int count) {
        List<T> movable = movable(items, fixedValues, matcher);
        // The clamp makes a count above the movable total leave the second group empty: 8 movable
        // elements with count 10 are all shuffled together.
        int split = Math.min(count, movable.size());
        // Both groups are subList views of the movable copy, not of items; a count of 0 leaves the
        // first group empty.
        shuffleGroup(movable.subList(0, split));
        shuffleGroup(movable.subList(split, movable.size()));
    }

    private static <T, V> List<T> movable(List<T> items, Collection<V> fixedValues, Matcher<T, V> matcher) {
        List<T> movable = new ArrayList<T>();
        // The first match stops the inner loop, and an empty fixedValues leaves every element
        // movable.
        for (T item : items) {
            boolean fixed = false;
            for (V value : fixedValues) {
                if (matcher.matches(item, value)) {
                    fixed = true;
                    break;
                }
            }
            if (!fixed) {
                movable.add(item);
            }
        }
        return movable;
    }

    /** Fisher-Yates over the group's contents. */
    private static <T extends Swappable<T>> void shuffleGroup(List<T> group) {
        // Walks from the last index down to 1 and swaps with a uniform j in [0, i], so every
        // arrangement is equally likely. j == i would be a swap with itself and is skipped. Groups
        // of 0 or 1 elements stay as they are.
        for (int i = group.size() - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            if (j != i) {
                group.get(i).swapWith(group.get(j));
            }
        }
    }
}
