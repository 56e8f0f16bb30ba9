package com.bokecc.sdk.mobile.live.Exception;

/**
 * SDK failure with its ErrorCode and message.
 */
public class DWLiveException extends Exception {
    private final ErrorCode errorCode;

    public DWLiveException(ErrorCode errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
