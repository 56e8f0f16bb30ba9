/*
 * Reports a finished upload to the wrapped callback with the upload name as its result, ignoring
 * the server's result object; failures pass through unchanged.
 */
package com.bokecc.common.log;

class ForwardingCallback implements CCLogRequestCallback {
    final ExistingFileUploadCallback outer;

    ForwardingCallback(ExistingFileUploadCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onFailure(int code, String error) {
        outer.callback.onFailure(code, error);
    }

    @Override
    public void onSuccess(Object results) {
        outer.callback.onSuccess(outer.uploadName);
    }
}
