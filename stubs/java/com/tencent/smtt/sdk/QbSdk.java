// Stand-in for Tencent X5's com.tencent.smtt.sdk.QbSdk (native X5 core loader): there is no X5 core to
// download or load; initX5Environment checks that the system web view the stand-ins use can be created and
// reports the result to the callback on the main Looper.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class QbSdk {
    private static boolean downloadWithoutWifi;

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean result);
    }

    public static void setDownloadWithoutWifi(boolean enabled) {
        downloadWithoutWifi = enabled;
    }

    public static void initX5Environment(final Context context, final PreInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean viewReady;
                try {
                    new android.webkit.WebView(context).destroy();
                    viewReady = true;
                } catch (RuntimeException e) {
                    viewReady = false;
                }
                if (callback != null) {
                    callback.onCoreInitFinished();
                    callback.onViewInitFinished(viewReady);
                }
            }
        });
    }
}
