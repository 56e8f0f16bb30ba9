/*
 * Receives the result of an HttpClient request: an error code and message on failure, or the
 * response body text on success.
 */
package com.bokecc.sdk.mobile.push.network;

/**
 * HTTP请求回调，在主线程中回调
 */
public interface HttpCallback {

    void onError(int errorCode, String errorMsg);

    void onSuccess(String body);
}
