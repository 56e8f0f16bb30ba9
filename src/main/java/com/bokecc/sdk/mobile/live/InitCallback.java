package com.bokecc.sdk.mobile.live;

/**
 * Reports the end of the x5 web view setup started by DWLiveEngine.init.
 */
public interface InitCallback {
    void onInitFinished(boolean result);
}
