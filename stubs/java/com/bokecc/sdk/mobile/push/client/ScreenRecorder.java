// Stand-in for the push SDK's native screen recorder; see the class comment.
package com.bokecc.sdk.mobile.push.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import com.bokecc.sdk.mobile.push.core.DWPushSession;

/**
 * Stand-in for the push SDK's native screen recorder: asks for the screen-capture permission and keeps the
 * granted result; nothing is captured.
 */
public class ScreenRecorder {

    private static Intent resultData;

    public static void requestPermission(Activity activity) {
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(manager.createScreenCaptureIntent(), DWPushSession.REQUEST_CODE);
    }

    public static boolean handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != DWPushSession.REQUEST_CODE || resultCode != Activity.RESULT_OK) {
            return false;
        }
        resultData = data;
        return true;
    }
}
