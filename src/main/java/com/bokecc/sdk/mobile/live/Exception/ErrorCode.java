/*
 * Lists the failure kinds that a DWLiveException carries.
 */
package com.bokecc.sdk.mobile.live.Exception;

/**
 * SDK error kinds carried by DWLiveException.
 */
public enum ErrorCode {
    /**
     * The declaration order sets ordinal(), so inserting a constant shifts the ordinals of those
     * after it.
     */
    LOGIN_FAILED,
    GET_PLAY_URL_FAILED,
    PLAY_URL_FAILED,
    CONNECT_SERVICE_FAILED,
    GET_HISTORY_FAILED,
    DOC_LOAD_FAILED,
    DOC_PAGE_INFO_FAILED,
    GET_HA_BEEN_PLAY_TIME_FAILED,
    GET_CHAT_FAILED,
    GET_QUESTIONNAIRE_FAILED,
    NETWORK_ERROR,
    PROCESS_FAIL
}
