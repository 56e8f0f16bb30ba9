/*
 * Deletes the given file once a request succeeds; a failure does nothing, so the file remains.
 */
package com.bokecc.common.log;

import java.io.File;

class DeleteFileCallback implements CCLogRequestCallback {
    final CCLogManager manager;
    final File file;

    DeleteFileCallback(CCLogManager manager, File file) {
        this.manager = manager;
        this.file = file;
    }
    
	@Override
	public void onSuccess(Object results) {
		file.delete();
	}

	@Override
	public void onFailure(int code, String error) {
		
	}
}
