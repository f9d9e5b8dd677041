/*
 * Turns a path into a full URL and wraps it in a GetRequest built on rxhttp's GET or form-POST
 * Param.
 */
package http;

import app.request.RequestConfig;

import rxhttp.wrapper.param.Param;

/**
 * 功能:网络请求入口，相对路径按 PWEB 分支请求路径补全
 */
public final class HttpClient {

    private HttpClient() {
    }

    /**
     * GET 请求，参数放在 query 中
     */
    public static GetRequest get(String url) {
        return new GetRequest(Param.get(formatUrl(url)));
    }

    /**
     * POST 表单请求
     */
    public static GetRequest postForm(String url) {
        return new GetRequest(Param.postForm(formatUrl(url)));
    }

    /**
     * 生成请求完整路径：有参数时先按 String.format 填入，不以 http:// 或 https:// 开头的路径
     * 接在 RequestConfig.pwebBaseUrl 之后.
     */
    public static String formatUrl(String url, Object... args) {
        // get and postForm pass no args, so a '%' in their paths is kept as written;
        // formatUrl("/user/%s", 42) gives pwebBaseUrl + "user/42".
        if (args != null && args.length > 0) {
            url = String.format(url, args);
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        if (url.startsWith("/")) {
            url = url.substring(1);
        }
        return RequestConfig.pwebBaseUrl + url;
    }
}
