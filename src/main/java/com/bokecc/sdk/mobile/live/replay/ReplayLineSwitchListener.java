/*
 * Notified when replay playback switches lines, with the new and previous line numbers.
 */
package com.bokecc.sdk.mobile.live.replay;

public interface ReplayLineSwitchListener {
    void onChangeLine(int newLine, int oldLine);
}
