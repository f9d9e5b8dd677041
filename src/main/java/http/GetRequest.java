/*
 * Wraps one rxhttp Param in a cold Observable: every subscription sends the request anew and emits
 * exactly one parsed value, then completes, or emits one error. execute is asParser with a parser
 * that reads JSON into a class and no schedulers. The subclasses add nothing but their type.
 */
package http;

import com.alibaba.fastjson.JSON;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rxhttp.RxHttpPlugins;
import rxhttp.wrapper.param.Param;
import rxhttp.wrapper.parse.Parser;

/**
 * 功能:一次网络请求：参数 param，发送后以 Observable 给出解析结果。
 * 请求在订阅时组装（公共参数、请求头）并由 OkHttp 异步发送，结果在 OkHttp 的线程上发出。
 */
public class GetRequest {

    public final Param param;

    /**
     * 发送所用的 client，为空时用 RxHttpPlugins 的 client.
     */
    public OkHttpClient okClient;

    public GetRequest(Param param) {
        this.param = param;
    }

    public GetRequest addParams(Map<String, ?> params) {
        // Adds to the shared Param, so every later subscription sends these values too; returns
        // this for chaining.
        param.addAll(params);
        return this;
    }

    /**
     * 发送请求，把响应体按 JSON 解析为 type.
     */
    public <T> Observable<T> execute(Class<T> type) {
        return asParser(response -> {
            ResponseBody body = response.body();
            // A non-2xx status or a missing body fails with an IOException such as "HTTP 404 Not
            // Found"; body.string() reads the whole body into memory.
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " " + response.message());
            }
            return JSON.parseObject(body.string(), type);
        }, null, null);
    }

    /**
     * 发送请求，响应交给 parser 解析.
     *
     * @param subscribeOn 为空时在订阅线程上组装请求
     * @param observeOn   为空时结果在 OkHttp 的线程上发出
     */
    public <T> Observable<T> asParser(Parser<T> parser, Scheduler subscribeOn, Scheduler observeOn) {
        Observable<T> observable = Observable.create(emitter -> {
            Request request = RxHttpPlugins.onParamAssembly(param).buildRequest();
            RxHttpPlugins.log(request.method() + " " + request.url());
            // Read at subscription time, so an okClient set after building but before subscribing
            // is the one used.
            OkHttpClient client = okClient != null ? okClient : RxHttpPlugins.getOkHttpClient();
            Call call = client.newCall(request);
            // Disposing the subscription cancels the call. OkHttp then reports a failure, which
            // tryOnError drops instead of passing it to RxJavaPlugins' error handler.
            emitter.setCancellable(call::cancel);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    emitter.tryOnError(e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // The response, and with it the body, closes once the parser returns, so a
                    // parser must consume the body inside onParse; any exception it throws becomes
                    // onError.
                    try (Response r = response) {
                        RxHttpPlugins.log(r.code() + " " + request.url());
                        T value = parser.onParse(r);
                        emitter.onNext(value);
                        emitter.onComplete();
                    } catch (Throwable t) {
                        emitter.tryOnError(t);
                    }
                }
            });
        });
        // subscribeOn only moves the assembly and enqueue, because the network call itself runs on
        // OkHttp's threads.
        if (subscribeOn != null) {
            observable = observable.subscribeOn(subscribeOn);
        }
        if (observeOn != null) {
            observable = observable.observeOn(observeOn);
        }
        return observable;
    }
}
