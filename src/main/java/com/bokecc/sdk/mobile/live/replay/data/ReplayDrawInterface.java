/*
 * Declares the steps of a replay draw loader: setting request parameters and a suggested duration
 * and segment count, requesting the draw data, painting it on a DocView for a playback position
 * and page, and releasing its state.
 */
package com.bokecc.sdk.mobile.live.replay.data;

import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageChange;
import com.bokecc.sdk.mobile.live.widget.DocView;

import java.util.Map;

/**
 * 回放画笔数据的加载与显示
 */
public interface ReplayDrawInterface {

    void setReplayParams(Map<String, String> params);

    /**
     * @param duration 视频时长（秒）
     * @param interval 分段请求的段数，1 及以下为一次请求
     */
    void setDrawSuggestInfo(int duration, int interval);

    void requestDraw();

    void showDocDraw(DocView docView, long position, ReplayPageChange pageChange, String recordId);

    void release();
}
