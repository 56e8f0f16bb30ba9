/*
 * Shows a camera preview in a TextureView that centers itself in its parent, resizes to a target
 * aspect ratio and turns taps into camera focus areas. setAspectRatio stores the fixed size, ratio
 * and mode, and onMeasure reads them; in MODE_OUTSIDE it also calls transformVideo with a 16:9
 * size built from the fixed width or the screen width. transformVideo applies its texture matrix
 * once, guarded by isFit, until setOrientation clears the flag and requests a new layout. Focus
 * changes go directly to the camera of the shared CameraHelper instance.
 */
package com.bokecc.sdk.mobile.push.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.bokecc.sdk.mobile.push.tools.CameraHelper;

import java.util.ArrayList;
import java.util.List;

public class DWTextureView extends TextureView {
    private static final String TAG = DWTextureView.class.getSimpleName();
    /**
     * Modes accepted by setAspectRatio: FITXY keeps the offered size, INSIDE shrinks one side to
     * match the ratio, and OUTSIDE sets one side to the fixed size and scales the texture to cover
     * the view.
     */
    public static final int MODE_FITXY = 0;
    public static final int MODE_INSIDE = 1;
    public static final int MODE_OUTSIDE = 2;

    /**
     * Size passed to setAspectRatio. It is 0 until then, and in that case the resized getters fall
     * back to the real view size.
     */
    private int fixedHeight, fixedWidth;
    /**
     * Width/height ratio; the initial negative value turns off all resizing in onMeasure.
     */
    private double targetAspect = -1.0;
    private int aspectMode = MODE_OUTSIDE;
    private boolean isPortrait = true;
    private CameraHelper mCameraHelper;
    private Context mContext;
    /**
     * Used as the 16:9 base size in MODE_OUTSIDE when no fixed width is set, and refreshed on each
     * orientation change.
     */
    private int screenWidth;

    public DWTextureView(Context context) {
        this(context, null);
    }

    public DWTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DWTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Enabled and clickable so that the view receives the touches used for focusing.
        setEnabled(true);
        setClickable(true);
        mCameraHelper = CameraHelper.getInstance();
        mContext = context;
        // 初始化时获取屏幕宽度
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    private void handFocus(Point point) {
        // Any exception from the camera calls is swallowed, so a failed focus attempt leaves the
        // tap without effect.
        try {
            mCameraHelper.getCamera().cancelAutoFocus();
            Log.e(TAG, "FocusAreas num = " + mCameraHelper.getCamera().getParameters().getMaxNumFocusAreas());
            // A camera reporting no focus areas only gets a plain autofocus; otherwise a 600-unit
            // square around the tap, with weight 100, becomes the single focus area.
            if (mCameraHelper.getCamera().getParameters().getMaxNumFocusAreas() == 0) {
                mCameraHelper.getCamera().autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                    }
                });
            } else {
                List<Camera.Area> focusList = new ArrayList<Camera.Area>();
                int left = point.x - 300;
                int top = point.y - 300;
                int right = point.x + 300;
                int bottom = point.y + 300;
                // The point is in camera area coordinates; each edge is clamped to the range -1000..1000.
                // Example: a point at (900,0) gives (600,-300,1000,300).
                left = left < -1000 ? -1000 : left;
                top = top < -1000 ? -1000 : top;
                right = right > 1000 ? 1000 : right;
                bottom = bottom > 1000 ? 1000 : bottom;
                focusList.add(new Camera.Area(new Rect(left, top, right, bottom), 100));
                Camera.Parameters para = mCameraHelper.getCamera().getParameters();
                para.setFocusAreas(focusList);
                mCameraHelper.getCamera().setParameters(para);
                mCameraHelper.getCamera().autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                    }
                });
            }
        } catch (Exception e) {
            //Ignore
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only a finger lift triggers focus. For example, a tap at x=270 in a 1080-wide view maps
        // to 270*2000/1080-1000 = -500.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // the view spans the camera area -1000..1000 in both directions
            handFocus(new Point((int) (event.getX() * 2000 / getWidth()) - 1000, (int) (event.getY() * 2000 / getHeight()) - 1000));
        }
        // Every event is consumed, so this view's onTouchEvent and click listeners never run.
        return true;
    }

    public int getResizedHeight() {
        return (fixedHeight == 0) ? getHeight() : fixedHeight;
    }

    public int getResizedWidth() {
        return (fixedWidth == 0) ? getWidth() : fixedWidth;
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        // Centers the view in the parent's measured area, so a view larger than its parent
        // overflows evenly; a 1080x1920 parent with a 1080x2400 view gives t = -240 and l = 0.
        View v = (View)this.getParent();
        if (v != null) {
            int pw = v.getMeasuredWidth();
            int ph = v.getMeasuredHeight();
            t = (ph - this.getMeasuredHeight()) / 2;
            l = (pw - this.getMeasuredWidth()) / 2;
            // Right and bottom move by the new offsets, so the size is kept when the incoming
            // layout starts at 0,0.
            r += l;
            b += t;
        }
        super.layout(l, t, r, b);
    }

    /**
     * Resizes the view to the target aspect ratio according to the aspect mode;
     * in MODE_OUTSIDE the video is additionally scaled via transformVideo.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (targetAspect > 0.0d) {
            int initialWidth = MeasureSpec.getSize(widthMeasureSpec);
            int initialHeight = MeasureSpec.getSize(heightMeasureSpec);
            // A positive difference means the target is wider than the offered space; for example,
            // 1080x1920 offered with target 16/9 gives 1.778/0.5625 - 1 ≈ 2.16.
            double viewAspectRatio = (double) initialWidth / initialHeight;
            double aspectDifference = targetAspect / viewAspectRatio - 1;
            if (Math.abs(aspectDifference) > 0.01d && aspectMode != MODE_FITXY) {
                switch (aspectMode) {
                    case MODE_INSIDE:
                        if (aspectDifference > 0) {
                            // For that example the height shrinks to 1080/1.778 = 607 and the
                            // width stays 1080.
                            initialHeight = (int) (initialWidth / targetAspect);
                        } else {
                            initialWidth = (int) (initialHeight * targetAspect);
                        }
                        break;
                    case MODE_OUTSIDE:
                        int zoomOriginW = 0, zoomOriginH = 0;
                        if (isPortrait) {
                            // Integer division comes first, so a width of 1080 gives 1080/9*16 =
                            // 1920; in landscape the same base value becomes the height.
                            zoomOriginW = (fixedWidth == 0) ? screenWidth : fixedWidth;
                            zoomOriginH = (zoomOriginW / 9) * 16;
                        } else {
                            zoomOriginH = (fixedWidth == 0) ? screenWidth : fixedWidth;
                            zoomOriginW = (zoomOriginH / 9) * 16;
                        }
                        if (aspectDifference > 0) {
                            // A wider target takes the fixed width and keeps the offered height;
                            // otherwise the fixed height replaces the offered height.
                            initialWidth = fixedWidth;
                        } else {
                            initialHeight = fixedHeight;
                        }
                        // transformVideo runs once per orientation, so later measures in this mode do not
                        // rescale the texture until setOrientation is called.
                        transformVideo(zoomOriginW, zoomOriginH);
                        break;
                    default:
                        break;
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                        initialWidth, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                        initialHeight, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The fixed size is stored on every call, but a layout is requested only when the ratio or
     * mode changes; for example, 720x1280 gives 0.5625.
     */
    public void setAspectRatio(int mode,int width, int height) {
        if (mode != MODE_INSIDE && mode != MODE_OUTSIDE && mode != MODE_FITXY) {
            throw new IllegalArgumentException("illegal mode");
        }
        this.fixedHeight = height;
        this.fixedWidth = width;
        double aspect = (double) width / height;
        if (aspect < 0) {
            throw new IllegalArgumentException("illegal aspect ratio");
        }
        if (targetAspect != aspect || aspectMode != mode) {
            targetAspect = aspect;
            aspectMode = mode;
            requestLayout();
        }
    }

    /**
     * Clearing isFit lets the next MODE_OUTSIDE measure apply a new transform, and the screen
     * width is reread because it changes with rotation.
     */
    public void setOrientation(boolean isPortrait) {
        this.isPortrait = isPortrait;
        isFit = false;
        if (mContext != null) {
            screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        }
        requestLayout();
    }

    /**
     * True once transformVideo has applied a matrix; in this class only setOrientation clears it.
     */
    boolean isFit = false;
    /**
     * Created on first use, then reset and reused on later calls.
     */
    private Matrix matrix;

    /**
     * Scales the texture so that a video of the given size fills the view, keeping
     * the video's aspect ratio and centering it. Applied once per orientation.
     * @param videoWidth
     * @param videoHeight
     */
    public void transformVideo(int videoWidth, int videoHeight) {
        // isFit is cleared by setOrientation, so the first successful transform stays until the
        // orientation or the screen width changes.
        if (isFit) {
            return;
        }
        // With no size yet, isFit stays false, so the next measure tries again.
        if(getResizedHeight() == 0 || getResizedWidth() == 0){
            Log.d(TAG, "transformVideo, getResizedHeight="+getResizedHeight()+",getResizedWidth="+getResizedWidth());
            return;
        }
        float sx = (float) getResizedWidth() / videoWidth;
        float sy = (float) getResizedHeight() / videoHeight;

        Log.d(TAG, "transformVideo, sx="+sx);
        Log.d(TAG, "transformVideo, sy="+sy);
        // The larger ratio makes the video cover the view and crops the other side: a 1080x1500
        // view with 1080x1920 video gives sx 1 and sy 0.78, so the texture spans y -210..1710.
        float maxScaleRatio = Math.max(sx, sy);
        if (matrix == null) {
            matrix = new Matrix();
        } else {
            matrix.reset();
        }
        // move to the center and scale back to the original video size
        matrix.preTranslate((getResizedWidth() - videoWidth) /2, (getResizedHeight() - videoHeight)/2); // amend to the center
        matrix.preScale(videoWidth / (float)getResizedWidth(), videoHeight / (float)getResizedHeight());
        // scale up around the view center so that the video fills the view
        matrix.postScale(maxScaleRatio, maxScaleRatio, getResizedWidth()/2,getResizedHeight()/2);
        Log.d(TAG, "transformVideo, maxScale="+maxScaleRatio);
        setTransform(matrix);
        postInvalidate();
        Log.d(TAG, "transformVideo, videoWidth="+videoWidth+",videoHeight="+videoHeight);
        isFit = true;
    }

}
