/*
 * A checked exception that carries an integer error code with its message, read back through
 * getCode.
 */
package com.bokecc.sdk.mobile.push.exception;

/**
 * 服务端响应异常
 */
public class DWResponseException extends Exception {

    private int code;

    public DWResponseException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
