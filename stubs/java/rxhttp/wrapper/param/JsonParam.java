/*
 * Stand-in for rxhttp's JsonParam (rxhttp is served by no registry here): a small replacement
 * written from this project's calls. Parameters sent as one JSON object body.
 */
package rxhttp.wrapper.param;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class JsonParam extends Param {

    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

    private final Map<String, Object> params = new LinkedHashMap<>();

    JsonParam(String url) {
        super(url, "POST");
    }

    @Override
    public JsonParam add(String key, Object value) {
        params.put(key, value);
        return this;
    }

    @Override
    public JsonParam addAll(Map<String, ?> map) {
        super.addAll(map);
        return this;
    }

    @Override
    protected Request.Builder newRequestBuilder() {
        return new Request.Builder().url(url)
                .method(method, RequestBody.create(JSON_TYPE, JSON.toJSONString(params)));
    }
}
