/*
 * Receives the JSON object built up once a processing chain finishes.
 */
package app.ssl;

import com.alibaba.fastjson.JSONObject;

public interface JsonCallback {

    // 处理完成之后的回调
    void onResult(JSONObject result);
}
