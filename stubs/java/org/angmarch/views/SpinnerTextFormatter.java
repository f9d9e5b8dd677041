// Stand-in for NiceSpinner's item text formatter (library not served by any registry); a small
// replacement written from this project's callers.
package org.angmarch.views;

import android.text.Spannable;

/**
 * Turns a spinner item into the text shown for it.
 */
public interface SpinnerTextFormatter<T> {
    Spannable format(T item);
}
