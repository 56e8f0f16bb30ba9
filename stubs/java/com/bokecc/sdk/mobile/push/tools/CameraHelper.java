// Stand-in for the push SDK's native camera holder; see the class comment.
package com.bokecc.sdk.mobile.push.tools;

import android.hardware.Camera;

/**
 * Stand-in for the push SDK's native camera holder: one android.hardware.Camera shared by PushClient (which
 * opens it) and DWTextureView (tap to focus).
 */
public class CameraHelper {

    private static CameraHelper instance;
    private Camera camera;
    private int facing = -1;

    public static synchronized CameraHelper getInstance() {
        if (instance == null) {
            instance = new CameraHelper();
        }
        return instance;
    }

    public Camera getCamera() {
        return camera;
    }

    public int getFacing() {
        return facing;
    }

    /** Opens the first camera facing the given way (Camera.CameraInfo.CAMERA_FACING_*); null when there is none. */
    public synchronized Camera open(int wantedFacing) {
        release();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == wantedFacing) {
                try {
                    camera = Camera.open(id);
                    facing = wantedFacing;
                } catch (RuntimeException e) {
                    camera = null;
                }
                break;
            }
        }
        return camera;
    }

    public synchronized void release() {
        if (camera != null) {
            camera.release();
            camera = null;
            facing = -1;
        }
    }
}
