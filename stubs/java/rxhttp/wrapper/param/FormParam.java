/*
 * Stand-in for rxhttp's FormParam (rxhttp is served by no registry here): a small replacement
 * written from this project's calls. Key/value parameters sent in the query (GET) or as a form
 * body (POST).
 */
package rxhttp.wrapper.param;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

public class FormParam extends Param {

    private final Map<String, String> params = new LinkedHashMap<>();

    FormParam(String url, String method) {
        super(url, method);
    }

    @Override
    public FormParam add(String key, Object value) {
        params.put(key, value == null ? "" : value.toString());
        return this;
    }

    @Override
    public FormParam addAll(Map<String, ?> map) {
        super.addAll(map);
        return this;
    }

    @Override
    protected Request.Builder newRequestBuilder() {
        if ("GET".equals(method)) {
            HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            return new Request.Builder().url(builder.build()).get();
        }
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            body.add(entry.getKey(), entry.getValue());
        }
        return new Request.Builder().url(url).method(method, body.build());
    }
}
