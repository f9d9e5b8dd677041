/*
 * Adds nothing to GetRequest; the method and body come from the Param.
 */
package http;

import rxhttp.wrapper.param.Param;

/**
 * 功能:以给定 Param（如 Param.postJson）构建的请求
 */
public class PostRequest extends GetRequest {

    public PostRequest(Param param) {
        super(param);
    }
}
