/*
 * Serializable whiteboard drawing event of a replay, read from JSON with required time, data and
 * pageNum, which also keeps the whole source object as text in drawData.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 做图信息
 */
public class ReplayDrawData implements ReplayDrawInterface, Serializable {
    public int time;
    // 图表具体信息
    public String data;
    // 绘制页数
    public int pageNum;
    // 画板绘制的原始数据
    public String drawData;
    /**
     * Not set by the JSON constructor, so it stays 0 unless setId is called.
     */
    public long id;

    public ReplayDrawData() {}

    public ReplayDrawData(JSONObject jsonObject) throws JSONException {
        this.time = jsonObject.getInt("time");
        this.data = jsonObject.getString("data");
        this.pageNum = jsonObject.getInt("pageNum");
        // Stores the full JSON, including fields not mapped above, so it can be passed on
        // unchanged.
        this.drawData = jsonObject.toString();
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getDrawData() {
        return drawData;
    }

    public void setDrawData(String drawData) {
        this.drawData = drawData;
    }

    /**
     * Implements ReplayDrawInterface, so draw events can be handled by time together with other
     * types that implement it.
     */
    @Override
    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "ReplayDrawData{" +
                "id=" + id +
                ", time=" + time +
                ", data='" + data + '\'' +
                ", pageNum=" + pageNum +
                ", drawData='" + drawData + '\'' +
                '}';
    }
}
