package com.bokecc.sdk.mobile.live.replay.data;

import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.util.HttpUtil;

import java.util.Map;

/**
 * Blocking GET helpers using DWHttpRequest.retrieve with timeout 3000. A null result is reported
 * as onFailure.
 */
abstract class ReplayBaseHandler {
    interface Callback{
        void onSuccess(String result);
        void onFailure(String url);
    }
    /**
     * onFailure receives the URL without the query string, so every parameter set for one endpoint
     * reports the same URL.
     */
    void requestWithQuery(Callback callback, String url, Map<String, String> params) {
        final String dataUrl = url + "?" + HttpUtil.createQueryString(params);
        ELog.i(ReplayBaseHandler.class.getSimpleName(),"[-->start<--] request data:"+dataUrl);
        String result = DWHttpRequest.retrieve(dataUrl, 3000);
        ELog.i(ReplayBaseHandler.class.getSimpleName(),"[-->end<--] request data:"+dataUrl);
        if (result == null) {
            callback.onFailure(url);
        } else {
            callback.onSuccess(result);
        }
    }

    void requestUrl(Callback callback, String url) {
        ELog.i(ReplayBaseHandler.class.getSimpleName(),"[-->start<--] request data:"+url);
        String result = DWHttpRequest.retrieve(url, 3000);
        ELog.i(ReplayBaseHandler.class.getSimpleName(),"[-->end<--] request data");
        if (result == null) {
            callback.onFailure(url);
        } else {
            callback.onSuccess(result);
        }
    }
}
