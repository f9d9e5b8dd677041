/*
 * Adds nothing to GetRequest; its client is whatever okClient is set to.
 */
package http;

import rxhttp.wrapper.param.Param;

/**
 * 功能:走调用方给定 okClient（如按系统根证书校验的 client）的请求
 */
public class HttpsRequest extends GetRequest {

    public HttpsRequest(Param param) {
        super(param);
    }
}
