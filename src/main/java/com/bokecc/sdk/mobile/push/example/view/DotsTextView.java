/*
 * A TextView that, while attached to a window, replaces its text every 500 ms in the cycle ".",
 * "..", "...", "" using one Runnable that reposts itself; attaching starts the cycle and detaching
 * cancels it.
 */
package com.bokecc.sdk.mobile.push.example.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 循环显示"."、".."、"..."的加载动画文字
 */
public class DotsTextView extends TextView {

    private static final long DOT_INTERVAL = 500;
    private int mDotCount = 0;
    private final Runnable mDotsRunnable = new Runnable() {
        @Override
        public void run() {
            // The count wraps 1, 2, 3, 0, so substring(0, 3) yields "..." and substring(0, 0)
            // yields an empty string; the count is kept across detach, so a reattached view
            // resumes where it stopped.
            mDotCount = (mDotCount + 1) % 4;
            setText("...".substring(0, mDotCount));
            postDelayed(this, DOT_INTERVAL);
        }
    };

    public DotsTextView(Context context) {
        this(context, null);
    }

    public DotsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postDelayed(mDotsRunnable, DOT_INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this removal the Runnable would keep reposting itself after the view leaves the
        // window.
        removeCallbacks(mDotsRunnable);
        super.onDetachedFromWindow();
    }
}
