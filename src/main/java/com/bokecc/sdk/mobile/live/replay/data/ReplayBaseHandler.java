/*
 * Gives replay handlers two blocking request helpers that call DWHttpRequest.retrieve on the
 * calling thread and report through Callback: a null result goes to onFailure with the URL that
 * was requested, and any other result goes to onSuccess.
 */
package com.bokecc.sdk.mobile.live.replay.data;

import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.util.HttpUtil;

import java.util.Map;

abstract class ReplayBaseHandler {
    /**
     * Exactly one of the two methods is called for each request.
     */
    interface Callback{
        void onSuccess(String result);
        void onFailure(String url);
    }
    /**
     * onFailure receives the full request URL, so a retry repeats the same query and each
     * parameter set keeps its own retry count.
     */
    void requestWithQuery(Callback callback, String url, Map<String, String> params) {
        final String dataUrl = url + "?" + HttpUtil.createQueryString(params);
        ELog.i(ReplayBaseHandler.class.getSimpleName(),"[-->start<--] request data:"+dataUrl);
        String result = DWHttpRequest.retrieve(dataUrl, 3000);
        ELog.i(ReplayBaseHandler.class.getSimpleName(),"[-->end<--] request data:"+dataUrl);
        if (result == null) {
            callback.onFailure(dataUrl);
        } else {
            callback.onSuccess(result);
        }
    }

    /**
     * Uses the URL as given, so any query string must already be part of it.
     */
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
