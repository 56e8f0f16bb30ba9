/*
 * Runs HTTP requests through OkHttp and hands each result to an HttpCallback on the main thread. A
 * GET goes from an HttpRequest through a network check and query-string building to an enqueued
 * Call. The Call's MainThreadCallback reads the body on OkHttp's thread and posts the outcome
 * through the shared main-looper Handler. Calls that the caller cancels report nothing.
 */
package com.bokecc.sdk.mobile.push.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 基于OkHttp的HTTP请求，结果在主线程中回调
 */
public class HttpClient {

    /**
     * Created on first use and then shared by every GET made through the first execute method.
     */
    private static OkHttpClient sClient;
    private static Handler sMainHandler = new Handler(Looper.getMainLooper());

    private static synchronized OkHttpClient getClient() {
        if (sClient == null) {
            sClient = new OkHttpClient();
        }
        return sClient;
    }

    /**
     * 发起GET请求，参数拼接在地址后
     *
     * @return 请求对应的Call，无网络时为null
     */
    public static Call execute(Context context, HttpRequest request, final HttpCallback callback) {
        // Without a network no request is made: the error is posted with code -1 and null is
        // returned, so callers must check for null before canceling.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            postError(callback, -1, "\u7f51\u7edc\u4e0d\u53ef\u7528");
            return null;
        }
        HttpUrl.Builder urlBuilder = HttpUrl.parse(request.getUrl()).newBuilder();
        for (Map.Entry<String, String> entry : request.getParams().entrySet()) {
            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        Call call = getClient().newCall(new Request.Builder().url(urlBuilder.build()).build());
        call.enqueue(new MainThreadCallback(callback));
        return call;
    }

    /**
     * 使用指定的OkHttpClient发起请求
     */
    public static void execute(OkHttpClient client, Request request, HttpCallback callback) {
        // Uses the caller's client and skips the network check; the Call is not returned, so this
        // request cannot be canceled through this class.
        client.newCall(request).enqueue(new MainThreadCallback(callback));
    }

    /**
     * A null callback means nobody wants the result, so nothing is posted.
     */
    private static void postError(final HttpCallback callback, final int code, final String msg) {
        if (callback == null) {
            return;
        }
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(code, msg);
            }
        });
    }

    private static class MainThreadCallback implements Callback {

        private final HttpCallback callback;

        MainThreadCallback(HttpCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // 主动取消的请求不再回调
            if (!call.isCanceled()) {
                postError(callback, -1, e.getMessage());
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            final int code = response.code();
            // The body is read fully and the response is closed on OkHttp's thread before
            // switching threads, so only a String crosses to the main thread.
            final String body = response.body() == null ? "" : response.body().string();
            response.close();
            if (callback == null || call.isCanceled()) {
                return;
            }
            // A non-2xx status becomes an error carrying the HTTP code; for example, code 404
            // gives the message "HTTP 404 Not Found".
            if (!response.isSuccessful()) {
                postError(callback, code, "HTTP " + code + " " + response.message());
                return;
            }
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(body);
                }
            });
        }
    }
}
