/*
 * Checked exception for framework failures the caller must handle; it can wrap the underlying
 * cause.
 */
package cn.jalsavo.vplus.core.exception;

public class ViewPlusException extends Exception {

    public ViewPlusException(String message) {
        super(message);
    }

    public ViewPlusException(String message, Throwable cause) {
        super(message, cause);
    }
}
