package com.bokecc.common.log;

/**
 * Result of a log request (upload session, file upload, report).
 */
public interface CCLogRequestCallback {
    void onFailure(int code, String error);

    void onSuccess(Object results);
}
