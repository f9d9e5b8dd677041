/*
 * OkHttp interceptor that passes the request through unchanged and turns connection failures into
 * a plain IOException with the shared cannot-connect message.
 */
package app.interceptor;

import com.melvitix.ynrcc.openapi.exception.OpenApiException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 功能:网络连接拦截器，连不上服务器时以统一的提示文本失败
 */
public class NetworkInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        try {
            return chain.proceed(chain.request());
        } catch (ConnectException | NoRouteToHostException | UnknownHostException e) {
            throw new IOException(OpenApiException.ERR.NET_CAN_NOT_CONNECT_ERR_MSG.getMessage(), e);
        }
    }
}
