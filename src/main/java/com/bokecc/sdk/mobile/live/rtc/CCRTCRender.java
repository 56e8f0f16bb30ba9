package com.bokecc.sdk.mobile.live.rtc;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

/**
 * 连麦远端画面容器：持有远端视频的渲染层，按主播端分辨率等比居中显示。
 * The app creates it and hands it to DWLive.setRtcClientParameters; in AGORA mode RtcClient adds
 * the engine's own render view to it.
 */
public class CCRTCRender extends FrameLayout {

    private SurfaceViewRenderer remoteRender;
    private int videoWidth;
    private int videoHeight;

    public CCRTCRender(Context context) {
        super(context);
        remoteRender = new SurfaceViewRenderer(context);
        addView(remoteRender, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * 远端视频的渲染回调
     */
    public VideoRenderer.Callbacks getWebRtcRender() {
        return remoteRender;
    }

    /**
     * 设置远端视频分辨率，渲染层按该宽高比适配容器
     */
    public void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
        // Called from the socket thread; the layout pass runs on the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            // 等比缩放到容器内
            float factor = Math.min(width / (float) videoWidth, height / (float) videoHeight);
            LayoutParams params = (LayoutParams) remoteRender.getLayoutParams();
            params.width = (int) (videoWidth * factor);
            params.height = (int) (videoHeight * factor);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
