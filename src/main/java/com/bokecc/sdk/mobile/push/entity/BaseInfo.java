package com.bokecc.sdk.mobile.push.entity;

/**
 * 直播间基础信息
 */
public class BaseInfo {
}
