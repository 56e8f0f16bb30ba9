/*
 * Final step of an xlog upload: on success it deletes the uploaded local file, then reports an
 * empty-string success to the original callback, while a failure is passed through and the file is
 * kept.
 */
package com.bokecc.common.log;

class DeleteAfterUploadCallback implements CCLogRequestCallback {
    final XlogUploadCallback outer;

    DeleteAfterUploadCallback(XlogUploadCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onFailure(int code, String error) {
        outer.callback.onFailure(code, error);
    }

    @Override
    public void onSuccess(Object results) {
        outer.file.delete();
        outer.callback.onSuccess("");
    }
}
