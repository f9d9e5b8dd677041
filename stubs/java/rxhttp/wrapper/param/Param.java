/*
 * Stand-in for rxhttp's Param (rxhttp is served by no registry here): a small replacement written
 * from this project's calls. A request's URL, method, headers and parameters, built into an OkHttp
 * request.
 */
package rxhttp.wrapper.param;

import java.util.Map;

import okhttp3.Headers;
import okhttp3.Request;

public abstract class Param {

    public final String url;
    public final String method;
    private final Headers.Builder headers = new Headers.Builder();
    private boolean assemblyEnabled = true;

    protected Param(String url, String method) {
        this.url = url;
        this.method = method;
    }

    /** GET with the parameters in the query. */
    public static FormParam get(String url) {
        return new FormParam(url, "GET");
    }

    /** POST with the parameters as a form body. */
    public static FormParam postForm(String url) {
        return new FormParam(url, "POST");
    }

    /** POST with the parameters as a JSON object body. */
    public static JsonParam postJson(String url) {
        return new JsonParam(url);
    }

    public abstract Param add(String key, Object value);

    public Param addAll(Map<String, ?> map) {
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            add(entry.getKey(), entry.getValue());
        }
        return this;
    }

    /** Sets each header, replacing one of the same name. */
    public Param addAllHeader(Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                headers.removeAll(entry.getKey());
                headers.addUnsafeNonAscii(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    /** false keeps RxHttpPlugins' assembly hook (the common parameters and headers) off. */
    public Param setAssemblyEnabled(boolean enabled) {
        this.assemblyEnabled = enabled;
        return this;
    }

    public boolean isAssemblyEnabled() {
        return assemblyEnabled;
    }

    public Request buildRequest() {
        return newRequestBuilder().headers(headers.build()).build();
    }

    protected abstract Request.Builder newRequestBuilder();
}
