package com.bokecc.sdk.mobile.live.replay.pojo;

/**
 * 回放时间线上的一项（翻页、动画、画笔），按时间点排序、比较
 */
public interface ReplayDrawInterface {

    /**
     * @return 发生的时间点（秒）
     */
    int getTime();
}
