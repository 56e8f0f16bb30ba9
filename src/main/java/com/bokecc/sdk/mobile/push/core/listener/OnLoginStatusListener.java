/*
 * Login outcome callbacks: successed on success, failed with a DWPushException describing the
 * cause.
 */
package com.bokecc.sdk.mobile.push.core.listener;

import com.bokecc.sdk.mobile.push.exception.DWPushException;

/**
 * 登录结果回调
 */
public interface OnLoginStatusListener {

    void failed(DWPushException e);

    void successed();
}
