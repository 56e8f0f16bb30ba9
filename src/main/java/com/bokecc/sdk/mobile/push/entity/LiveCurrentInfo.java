/*
 * Mutable push status snapshot that carries only the send buffer's free share.
 */
package com.bokecc.sdk.mobile.push.entity;

/**
 * 当前推流状态信息
 */
public class LiveCurrentInfo {

    public float freeBufferPercent; // 发送缓冲区空闲比例
}
