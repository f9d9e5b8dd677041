/*
 * Turns Base64 text from server message fields back into bytes, using Android's Base64 decoder in
 * its default mode.
 */
package app.utils.codec;

import android.util.Base64;

/**
 * 功能:服务端报文字段的编解码（Base64）
 */
public final class CodecUtils {

    private CodecUtils() {
    }

    /**
     * Base64 文本解码为字节，文本中的换行被忽略.
     */
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
