package com.bokecc.sdk.mobile.live.response;

/**
 * Result code and message of a request; 2000 means OK.
 */
public class DWResponse {
    private int code;
    private String msg;

    public DWResponse(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
