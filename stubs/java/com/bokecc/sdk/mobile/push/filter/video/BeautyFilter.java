// Stand-in for the push SDK's native GPU beauty/watermark video filter; see the class comment.
package com.bokecc.sdk.mobile.push.filter.video;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Stand-in for the push SDK's native GPU beauty/watermark video filter: keeps the settings it is given
 * (beauty on/off and levels, watermark bitmap and position); no pixels are processed.
 */
public class BeautyFilter {

    private boolean beautyEnabled;
    private int skinSmooth, pink, whitening;
    private boolean watermarkEnabled;
    private Bitmap watermark;
    private Rect watermarkRect;

    public void enable() {
        beautyEnabled = true;
    }

    public void disable() {
        beautyEnabled = false;
    }

    public void setSkinSmooth(int level) {
        skinSmooth = level;
    }

    public void setPink(int level) {
        pink = level;
    }

    public void setWhitening(int level) {
        whitening = level;
    }

    public void enableWatermark() {
        watermarkEnabled = true;
    }

    public void setWatermark(Bitmap bitmap, Rect rect) {
        watermarkEnabled = true;
        watermark = bitmap;
        watermarkRect = rect;
    }

    public void removeWatermark() {
        watermarkEnabled = false;
        watermark = null;
        watermarkRect = null;
    }

    /** True when neither beauty nor a watermark is active. */
    public boolean isEmpty() {
        return !beautyEnabled && !(watermarkEnabled && watermark != null);
    }
}
