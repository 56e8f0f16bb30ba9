/*
 * Carries the result of a replay request on top of a DWResponse code and message: plain and secure
 * play URLs, a PCM token and a duration.
 */
package com.bokecc.sdk.mobile.live.replay.entity;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.response.DWResponse;

/**
 * 请求回放结果
 */
public class ReplayResultInfo extends DWResponse{
    // 回放地址
    private String playUrl;
    // 加密回放地址
    private String securePlayUrl;
    // 时长
    private int duration;
    // PCM token
    private String pcmToken;


    public int getDuration() {
        return duration;
    }

    public String getPcmToken() {
        return pcmToken;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public String getSecurePlayUrl() {
        return securePlayUrl;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setPcmToken(String pcmToken) {
        this.pcmToken = pcmToken;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public void setSecurePlayUrl(String securePlayUrl) {
        this.securePlayUrl = securePlayUrl;
    }

    public ReplayResultInfo(){
        // With no arguments the result gets code 2000 and the message "replay result ok".
        this(2000, "replay result ok");
    }

    /**
     * Takes the duration as text: "125" stores 125, while "12.5", an empty string or null throw
     * NumberFormatException, which is logged and stores 0 instead.
     */
    public void setDuration(String duration) {
        try {
            this.duration = Integer.valueOf(duration);
        } catch(NumberFormatException e) {
            ELog.d(ReplayResultInfo.class.getName(), "duration parse int format exception");
            this.duration = 0;
        }
    }

    public ReplayResultInfo(int code, String msg){
        super(code, msg);
    }
}
