/*
 * Receives a LogSession from a preceding request, then uploads the xlog file under a generated
 * name and chains DeleteAfterUploadCallback so the local copy is removed after success; failures
 * go straight to the caller's callback.
 */
package com.bokecc.common.log;

import com.bokecc.common.log.model.LogSession;
import com.bokecc.common.log.request.UploadRequest;
import com.bokecc.common.utils.Tools;

import java.io.File;

class XlogUploadCallback implements CCLogRequestCallback {
    final CCLogManager manager;
    final String filePrefix;
    final File file;
    final CCLogRequestCallback callback;

    XlogUploadCallback(CCLogManager manager, String filePrefix, File file, CCLogRequestCallback callback) {
        this.manager = manager;
        this.filePrefix = filePrefix;
        this.file = file;
        this.callback = callback;
    }

    @Override
    public void onFailure(int code, String error) {
        callback.onFailure(code, error);
    }

    @Override
    public void onSuccess(Object results) {
        // For prefix "abc" the name is "abc_android_" followed by the current date-time from Tools
        // and ".xlog".
        String fileName = filePrefix + "_android_" + Tools.getCurrentDateTime()+ ".xlog";
        new UploadRequest((LogSession) results, file, fileName, new DeleteAfterUploadCallback(this));
    }
}
