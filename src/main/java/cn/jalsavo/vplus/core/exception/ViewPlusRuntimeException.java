/*
 * Unchecked framework error, e.g. a page whose setLayout returns neither a layout id nor a View.
 */
package cn.jalsavo.vplus.core.exception;

public class ViewPlusRuntimeException extends RuntimeException {

    public ViewPlusRuntimeException(String message) {
        super(message);
    }
}
