/*
 * Second stage of uploading an already-named file: when the preceding request yields a LogSession,
 * it starts an UploadRequest under uploadName, with ForwardingCallback reporting that name back,
 * and the file is not deleted afterwards.
 */
package com.bokecc.common.log;

import com.bokecc.common.log.model.LogSession;
import com.bokecc.common.log.request.UploadRequest;

import java.io.File;

class ExistingFileUploadCallback implements CCLogRequestCallback {
    final CCLogManager manager;
    final File file;
    final String uploadName;
    final CCLogRequestCallback callback;

    ExistingFileUploadCallback(CCLogManager manager, File file, String uploadName, CCLogRequestCallback callback) {
        this.manager = manager;
        this.file = file;
        this.uploadName = uploadName;
        this.callback = callback;
    }

    @Override
    public void onFailure(int code, String error) {
        callback.onFailure(code, error);
    }

    @Override
    public void onSuccess(Object results) {
        if (file.exists()) {
            new UploadRequest((LogSession) results, file, uploadName, new ForwardingCallback(this));
        } else {
            // Existence is checked only when the session arrives, so a file removed in the
            // meantime ends with error 9003 instead of an upload.
            callback.onFailure(9003, "File does not exist!");
        }
    }
}
