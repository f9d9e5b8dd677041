/*
 * A checked exception carrying a bridge error code; the bridge turns its message and code into an
 * error reply.
 */
package cn.jalsavo.vplus.core.webview.jsbridgehandler.exception;

/**
 * 事件处理失败：消息与错误码原样作为返回消息、返回码交给H5的监听函数
 */
public class JSBridgeException extends Exception {

    private final String code;

    public JSBridgeException(String message, String code) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
