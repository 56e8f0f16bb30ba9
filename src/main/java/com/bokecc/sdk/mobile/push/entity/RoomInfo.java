/*
 * Mutable room settings: a module value and a manual recording mode, both ints stored as received
 * and zero until set.
 */
package com.bokecc.sdk.mobile.push.entity;

/**
 * 直播间设置
 */
public class RoomInfo {

    private int module;
    private int manuallyRecordMode;

    public void setModule(int module) {
        this.module = module;
    }

    public int getManuallyRecordMode() {
        return manuallyRecordMode;
    }

    public void setManuallyRecordMode(int manuallyRecordMode) {
        this.manuallyRecordMode = manuallyRecordMode;
    }
}
