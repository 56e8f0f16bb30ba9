/*
 * Pairs a playback address with a flag telling whether to retry it. The fields are public and also
 * exposed through accessors, so both paths read and write the same values.
 */
package com.bokecc.sdk.mobile.live.pojo;

/**
 * 视频播放地址
 * url: 播放地址
 * isRetry 是否需要重试
 */
public class VideoUrlBean {
    public String url;
    public boolean isRetry;

    public VideoUrlBean(String url, boolean isRetry){
        this.url = url;
        this.isRetry = isRetry;
    }

    public String getUrl() {
        return url;
    }

    public boolean isRetry() {
        return isRetry;
    }

    public void setRetry(boolean retry) {
        isRetry = retry;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // For example, url "a" with isRetry true renders as VideoUrlBean{url='a', isRetry=true}.
        return "VideoUrlBean{" +
                "url='" + url + '\'' +
                ", isRetry=" + isRetry +
                '}';
    }
}
