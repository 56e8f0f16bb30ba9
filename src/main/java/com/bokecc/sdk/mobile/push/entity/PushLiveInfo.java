/*
 * Mutable result of creating a live in host mode: live id, token, pit id, publish URL, host
 * address, main-speaker and host-mode flags, and a status code. Setters store values as given,
 * with no checks.
 */
package com.bokecc.sdk.mobile.push.entity;

/**
 * 主持人模式下创建直播返回的推流信息
 */
public class PushLiveInfo {

    private String liveId;
    private String token;
    /**
     * Held as an int here, while RtmpNode keeps its pitId as a String, so moving the value between
     * them needs a conversion.
     */
    private int pitId;
    private String publishUrl;
    private String hostAddress;
    /**
     * False until set; its accessor is named getIsMainSpeaker.
     */
    private boolean isMainSpeaker;
    private boolean hostMode;
    /**
     * Status code kept as received; zero until set.
     */
    private int status;

    public void setLiveId(String liveId) {
        this.liveId = liveId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getPitId() {
        return pitId;
    }

    public void setPitId(int pitId) {
        this.pitId = pitId;
    }

    public String getPublishUrl() {
        return publishUrl;
    }

    public void setPublishUrl(String publishUrl) {
        this.publishUrl = publishUrl;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public boolean getIsMainSpeaker() {
        return isMainSpeaker;
    }

    public void setIsMainSpeaker(boolean isMainSpeaker) {
        this.isMainSpeaker = isMainSpeaker;
    }

    public void setHostMode(boolean hostMode) {
        this.hostMode = hostMode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
