/*
 * Builds a string id from the year, the millisecond clock and a rolling counter.
 */
package com.bokecc.sdk.mobile.live.replay.local;

import java.text.SimpleDateFormat;

public class UidUtils {

    private static volatile int counter = 100;

    public static String getUid() {
        counter++;
        long currentTime =System.currentTimeMillis();

        String nowStr =new SimpleDateFormat("yyyy").format(currentTime);

        nowStr +=(currentTime+"").substring(2);

        // The counter is reset to 100 once it passes 999, so the appended suffix always has three
        // digits.
        if (counter >999) {
            counter = 100;
        }

        nowStr = nowStr+counter;

        return nowStr;
    }
}
