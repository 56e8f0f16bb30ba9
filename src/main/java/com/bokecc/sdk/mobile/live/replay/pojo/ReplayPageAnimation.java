/*
 * Parses one document page-animation step for replay from JSON and keeps the whole JSON text, so
 * toString returns the payload as received. getTime implements ReplayDrawInterface and exposes the
 * send time point of the entry.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplayPageAnimation implements ReplayDrawInterface{

    // 发送的时间点
    private int time;

    // 文档id
    private String encryptDocId;

    // 页数
    private int pageNum;

    // 第几步
    private int step;
    
    // 原始JSON文本
    private String pageAnimation;

    /**
     * All four keys are required: getInt throws JSONException if a number is missing or cannot be
     * read as a number. The text is captured last, only after every field has parsed.
     */
    public ReplayPageAnimation(JSONObject json) throws JSONException {
        time = json.getInt("time");
        encryptDocId = json.getString("encryptDocId");
        pageNum = json.getInt("pageNum");
        step = json.getInt("step");
        pageAnimation = json.toString();
    }
    
    public String getEncryptDocId() {
        return encryptDocId;
    }

    public int getPageNum() {
        return pageNum;
    }

    public int getStep() {
        return step;
    }

    @Override
    public int getTime() {
        return time;
    }

    public void setEncryptDocId(String encryptDocId) {
        this.encryptDocId = encryptDocId;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public void setStep(int step) {
        this.step = step;
    }

    /**
     * Setters change only the parsed fields; toString still returns the JSON captured at
     * construction, so it can disagree with the getters after a setter runs.
     */
    public void setTime(int time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return pageAnimation;
    }
    
}
