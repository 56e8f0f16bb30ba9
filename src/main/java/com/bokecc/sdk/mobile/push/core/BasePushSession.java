package com.bokecc.sdk.mobile.push.core;

/**
 * 推流会话基类
 */
public abstract class BasePushSession {
}
