/*
 * Push settings produced by the nested builder, which writes public fields on one instance and
 * returns that same instance from build. The class is Serializable so it can travel as an Intent
 * extra. Its fields stay public, so PushActivity can change the node choice after building. The
 * bitrate setter converts kbps to bps, and choosing a node sets both the index and the flag
 * marking it as chosen.
 */
package com.bokecc.sdk.mobile.push.core;

import java.io.Serializable;

/**
 * 推流配置，通过{@link DWPushConfigBuilder}生成
 */
public class DWPushConfig implements Serializable {

    public int fps;
    public boolean beauty;
    public int bitrate; // 码率，单位bps
    public int orientation; // 1:竖屏
    public int cameraType;
    public int videoResolution;
    /**
     * rtmpNodeIndex has meaning only when this is true; otherwise its default 0 cannot be told
     * apart from a real choice of node 0.
     */
    public boolean isSettingIndex = false; // 是否指定了推流节点
    public int rtmpNodeIndex;
    public String rtmpPath;

    public static class DWPushConfigBuilder {

        /**
         * build returns this same object, so any setter called after build also changes the built
         * config.
         */
        private DWPushConfig config = new DWPushConfig();

        public DWPushConfigBuilder fps(int fps) {
            config.fps = fps;
            return this;
        }

        public DWPushConfigBuilder beauty(boolean beauty) {
            config.beauty = beauty;
            return this;
        }

        /**
         * @param bitrate 码率，单位kbps
         */
        public DWPushConfigBuilder bitrate(int bitrate) {
            // Example: bitrate(800) stores 800000. Any argument above 2147483 overflows int after
            // the multiplication.
            config.bitrate = bitrate * 1000;
            return this;
        }

        public DWPushConfigBuilder orientation(int orientation) {
            config.orientation = orientation;
            return this;
        }

        public DWPushConfigBuilder cameraType(int cameraType) {
            config.cameraType = cameraType;
            return this;
        }

        public DWPushConfigBuilder videoResolution(int videoResolution) {
            config.videoResolution = videoResolution;
            return this;
        }

        public DWPushConfigBuilder rtmpNodeIndex(int rtmpNodeIndex) {
            config.rtmpNodeIndex = rtmpNodeIndex;
            config.isSettingIndex = true;
            return this;
        }

        public DWPushConfig build() {
            return config;
        }
    }
}
