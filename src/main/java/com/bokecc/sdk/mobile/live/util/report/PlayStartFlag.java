package com.bokecc.sdk.mobile.live.util.report;

/**
 * State of one play start for the reports: when it started, whether the success report was
 * sent, and whether video and audio rendering have begun.
 */
public class PlayStartFlag {
    private long startPlayTime;
    private boolean reportSuccess;
    private boolean videoStart;
    private boolean audioStart;

    /**
     * Marks a new start now; the success report and rendering flags start over.
     */
    public void startPlay() {
        startPlayTime = System.currentTimeMillis();
        reportSuccess = false;
        videoStart = false;
        audioStart = false;
    }

    /**
     * Epoch ms of the last startPlay, 0 before any.
     */
    public long getStartPlayTime() {
        return startPlayTime;
    }

    /**
     * Ms from the last startPlay to now.
     */
    public long getPlaySuccessEt() {
        return System.currentTimeMillis() - startPlayTime;
    }

    public boolean isReportSuccess() {
        return reportSuccess;
    }

    public void setReportSuccess(boolean reportSuccess) {
        this.reportSuccess = reportSuccess;
    }

    public boolean isVideoStart() {
        return videoStart;
    }

    public void setVideoStart(boolean videoStart) {
        this.videoStart = videoStart;
    }

    public boolean isAudioStart() {
        return audioStart;
    }

    public void setAudioStart(boolean audioStart) {
        this.audioStart = audioStart;
    }
}
