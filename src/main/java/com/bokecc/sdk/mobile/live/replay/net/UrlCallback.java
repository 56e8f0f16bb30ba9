package com.bokecc.sdk.mobile.live.replay.net;

import com.bokecc.sdk.mobile.live.response.DWResponse;

/**
 * 回放信息的回调接口.
 */
public interface UrlCallback<T extends DWResponse> {

    /**
     * 当获取回放信息成功
     */
    void onResultOk(T response);

    /**
     * 获取回放信息失败
     *
     * @param response
     */
    void onError(DWResponse response);
}
