package com.bokecc.sdk.mobile.exception;

/**
 * DRM 解密异常：加密流与当前 token 不匹配或数据格式不正确
 */
public class DRMException extends Exception {

    public DRMException(String message) {
        super(message);
    }
}
