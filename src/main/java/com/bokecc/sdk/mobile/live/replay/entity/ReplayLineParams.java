/*
 * Holds the line number for a replay line request; it starts at 0 until a constructor or the
 * setter replaces it.
 */
package com.bokecc.sdk.mobile.live.replay.entity;

/**
 * 请求线路参数
 */
public class ReplayLineParams {
    private int lineNum = 0;

    public int getLineNum() {
        return lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }

    public ReplayLineParams() {
    }

    public ReplayLineParams(int lineNum) {
        this.lineNum = lineNum;
    }
}
