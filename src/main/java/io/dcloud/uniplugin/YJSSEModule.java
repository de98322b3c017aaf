/*
 * Exposes server-sent event streams to uni-app JavaScript. open reads url, method, headers and
 * body from its options and passes them to initData, which builds an OkHttp request on a new
 * worker thread and connects a RealEventSource. Stream events are posted to the UI thread by
 * callbackResult and delivered to the opening call's callback, which is kept alive for repeated
 * invokes. close clears mCallback and cancels the current stream, and the module's monitor orders
 * the worker's stream swap against close.
 */
package io.dcloud.uniplugin;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.sse.RealEventSource;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;

public class YJSSEModule extends UniModule {
    /**
     * The latest open's callback; close clears it, so a stream that a later open or a close has
     * overtaken never connects. Each stream answers its own open's callback.
     */
    UniJSCallback mCallback;
    /** The open stream, assigned and connected on the worker thread; a later open cancels it. */
    RealEventSource realEventSource;

    @UniJSMethod
    public void open(JSONObject options, UniJSCallback callback) {
        // Set before the worker starts, so the worker's check at the swap step treats this call as
        // the latest open.
        mCallback = callback;
        String url, method;
        try {
            url = options.getString("url");
            method = options.getString("method");
            JSONObject headers = options.getJSONObject("headers");
            JSONObject body = options.getJSONObject("body");
            initData(url, method,headers, body, callback);
        } catch (Exception e) {
            // Failures here, such as null options, are answered once with invoke rather than kept
            // alive.
            JSONObject respond = new JSONObject();
            respond.put("result", e.getMessage());
            respond.put("event", "onError");
            callback.invoke(respond);
        }
    }

    @UniJSMethod
    public synchronized void close(JSONObject options, UniJSCallback callback) {
        // Clearing the callback first makes a worker that has not yet swapped in its stream return
        // without connecting.
        mCallback = null;
        if (realEventSource != null) {
            realEventSource.cancel();
        }
        JSONObject respond = new JSONObject();
        respond.put("event", "onClosed");
        // This reply answers the close call itself once, separately from any event the cancelled
        // stream reports.
        callback.invoke(respond);
    }

    private void initData(String url, String method, JSONObject headers, JSONObject body, UniJSCallback callback) {
        // The lock covers only creating and starting the thread; the request is built and
        // connected later on the worker.
        synchronized (this) {
            Thread worker = new Thread(() -> {
                Request request;
                Headers.Builder headersBuilder = new Headers.Builder();
                if (headers != null) {
                    for (Map.Entry<String, Object> entry : headers.entrySet()) {
                        // Header values are cast to String, so a value such as 5 throws
                        // ClassCastException on the worker and ends as onError.
                        headersBuilder.add(entry.getKey(), (String) entry.getValue());
                    }
                }

                // Any other method, compared case-insensitively, takes the GET branch; "PUT" sends
                // a GET with body entries as query parameters.
                if (method.equalsIgnoreCase("post")) {
                    Map<String, Object> bodyMap = new HashMap<>();

                    if (body != null) {
                        for (Map.Entry<String, Object> entry : body.entrySet()) {
                            bodyMap.put(entry.getKey(), entry.getValue());
                        }
                    }

                    // The body is re-serialized as JSON, e.g. {"q":"hi"} is sent as that JSON
                    // text.
                    String jsonString = new JSONObject(bodyMap).toString();

                    RequestBody requestBody = RequestBody.create(
                            MediaType.parse("application/json"), jsonString);
                    request = new Request.Builder()
                            .url(url)
                            .headers(headersBuilder.build())
                            .post(requestBody)
                            .build();
                } else {
                    // HttpUrl.parse returns null for a url it cannot parse, so newBuilder then
                    // throws and the uncaught handler reports onError.
                    HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();
                    if (body != null) {
                        for (Map.Entry<String, Object> entry : body.entrySet()) {
                            // Each body entry becomes a query parameter through toString, e.g.
                            // {"page":2} appends page=2.
                            httpBuilder.addQueryParameter(entry.getKey(), entry.getValue().toString());
                        }
                    }
                    request = new Request.Builder()
                            .url(httpBuilder.build())
                            .headers(headersBuilder.build())
                            .get()
                            .build();
                }

                // Long timeouts keep the event stream open
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(1, TimeUnit.DAYS)
                        .readTimeout(1, TimeUnit.DAYS)
                        .build();

                // The listener holds this open's callback, so this stream's events always reach
                // the call that created it.
                RealEventSource source = new RealEventSource(request, new EventSourceListener() {
                    @Override
                    public void onOpen(EventSource eventSource, Response response) {
                        super.onOpen(eventSource, response);
                        callbackResult(callback, "onOpen", "已连接");
                    }

                    @Override
                    public void onEvent(EventSource eventSource, String id, String type, String data) {
                        super.onEvent(eventSource, id, type, data);
                        // Only the data is forwarded; the event id and type are dropped.
                        callbackResult(callback, "onMessage", data);
                    }

                    @Override
                    public void onClosed(EventSource eventSource) {
                        super.onClosed(eventSource);
                        callbackResult(callback, "onClosed", "已断开");
                    }

                    @Override
                    public void onFailure(EventSource eventSource, Throwable t, Response response) {
                        super.onFailure(eventSource, t, response);
                        callbackResult(callback, "onError", "连接失败 " + (t == null ? "" : t.getMessage()));
                    }
                });
                synchronized (YJSSEModule.this) {
                    // A newer open or a close replaced mCallback meanwhile, so this stream is
                    // discarded without connecting.
                    if (mCallback != callback) return;
                    // The previous stream is cancelled before being replaced, so only the latest
                    // tracked stream stays connected.
                    if (realEventSource != null) realEventSource.cancel();
                    realEventSource = source;
                    realEventSource.connect(client);
                }
            });
            // An error on the worker thread, such as a missing method or url, fails the connection
            worker.setUncaughtExceptionHandler((t, e) -> callbackResult(callback, "onError", "连接失败 " + e.getMessage()));
            worker.start();
        }
    }

    private void callbackResult(UniJSCallback callback, String event, String data) {

        // Listener methods run on OkHttp threads, so results are posted to the UI thread;
        // invokeAndKeepAlive lets one callback fire for every event.
        mUniSDKInstance.runOnUiThread(() -> {
            JSONObject respond = new JSONObject();
            respond.put("event", event);
            respond.put("result", data);
            callback.invokeAndKeepAlive(respond);
        });
    }

}
