/*
 * Receives a request's error message, success result, or progress values.
 */
package com.bokecc.common.http.listener;

public interface HttpCallback {
    public void fail(String error);
    public void onSuccess(Object obj);
    public void onProgress(long num1, long num2);
}
