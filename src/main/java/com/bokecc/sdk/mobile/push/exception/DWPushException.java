/*
 * An unchecked exception that carries an integer error code with its message, read back through
 * getCode.
 */
package com.bokecc.sdk.mobile.push.exception;

/**
 * 推流SDK异常
 */
public class DWPushException extends RuntimeException {

    private int code;

    public DWPushException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
