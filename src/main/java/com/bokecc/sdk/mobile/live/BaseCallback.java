package com.bokecc.sdk.mobile.live;

/**
 * Result of an asynchronous SDK call.
 */
public interface BaseCallback<T> {
    void onSuccess(T t);

    void onError(String error);
}
