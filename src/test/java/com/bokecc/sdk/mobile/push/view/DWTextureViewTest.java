/*
 * Checks DWTextureView's sizing and tap handling under Robolectric. measure hands the view exact
 * sizes, and the first test reads back the size and texture transform chosen for each aspect mode
 * and orientation. The second test opens the back camera through the shared CameraHelper, taps a
 * laid-out view and checks the focus area written to the camera parameters.
 */
package com.bokecc.sdk.mobile.push.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import com.bokecc.sdk.mobile.push.PushTestSupport;
import com.bokecc.sdk.mobile.push.tools.CameraHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The preview view: aspect modes, orientation and tap to focus. */
@RunWith(RobolectricTestRunner.class)
public class DWTextureViewTest {

    /**
     * Both specs are EXACTLY, yet the assertions show the view's own onMeasure setting a different
     * size to keep the aspect ratio.
     */
    static void measure(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
    }

    @Test
    public void aspectModesAndOrientation() {
        DWTextureView view = new DWTextureView(RuntimeEnvironment.getApplication());
        view.setAspectRatio(DWTextureView.MODE_INSIDE, 1280, 720);
        measure(view, 1080, 1920);
        assertEquals(1080, view.getMeasuredWidth());
        // MODE_INSIDE with 1280x720 in 1080x1920: the width stays 1080 and the height is 1080 *
        // 720 / 1280 = 607.5, cut to 607.
        assertEquals(607, view.getMeasuredHeight());
        measure(view, 1080, 500);
        // With 1080x500 the height limits: 500 * 1280 / 720 = 888.9, cut to 888.
        assertEquals(888, view.getMeasuredWidth());

        // landscape, outside: the wider target keeps the fixed width and the texture is scaled to cover it
        DWTextureView outside = new DWTextureView(RuntimeEnvironment.getApplication());
        outside.setOrientation(false);
        outside.setAspectRatio(DWTextureView.MODE_OUTSIDE, 1280, 720);
        measure(outside, 1920, 1200);
        assertEquals(1280, outside.getMeasuredWidth());
        Matrix landscape = outside.getTransform(new Matrix());
        // A non-identity transform shows the texture is scaled rather than shown as is.
        assertFalse(landscape.isIdentity());
        // turned to portrait, the texture is scaled for the new orientation
        outside.setOrientation(true);
        measure(outside, 1920, 1200);
        // Matrix.equals compares the matrix values, so this proves the transform changed with the
        // orientation.
        assertNotEquals(landscape, outside.getTransform(new Matrix()));
        try {
            // Mode 3 is not one of the modes, so setAspectRatio must throw; reaching fail() means
            // it did not.
            view.setAspectRatio(3, 1, 1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void tapFocusesOnTheTouchedArea() {
        PushTestSupport.addCameras();
        Camera camera = CameraHelper.getInstance().open(Camera.CameraInfo.CAMERA_FACING_BACK);
        Camera.Parameters parameters = camera.getParameters();
        // Allows one focus area on the shadow camera. The parameters take effect only once written
        // back with setParameters.
        shadowOf(parameters).setMaxNumFocusAreas(1);
        camera.setParameters(parameters);
        DWTextureView view = new DWTextureView(RuntimeEnvironment.getApplication());
        // layout gives the view its 1000x2000 size directly, without a measure pass.
        view.layout(0, 0, 1000, 2000);
        // a tap low on the left of a tall portrait preview: the view's pixels map onto the camera area -1000..1000
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 1800, 0)));
        // On the -1000..1000 scale, x 100 of 1000 maps to -800 and y 1800 of 2000 to 800. The
        // expected area therefore sits left and low, with left -1000 and bottom 1000 at the scale
        // limits.
        assertEquals(new Rect(-1000, 500, -500, 1000), camera.getParameters().getFocusAreas().get(0).rect);
        // The tap also has to start autofocus, not only set the area.
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // Releases the camera held by the CameraHelper singleton so it does not stay open into
        // later tests.
        CameraHelper.getInstance().release();
    }
}
