package com.bokecc.sdk.mobile.live.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Network state checks.
 */
public class NetworkUtils {

    /** The live service host that isNetworkOnline connects to. */
    private static final String ONLINE_CHECK_HOST = "view.live-service.example";
    private static final int ONLINE_CHECK_PORT = 443;
    private static final int ONLINE_CHECK_TIMEOUT = 3000;

    /**
     * True when the device has a connected network; false for a null context.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when a TCP connection to the live service can be opened within 3 s. It blocks, so it
     * must not run on the main thread.
     */
    public static boolean isNetworkOnline() {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ONLINE_CHECK_HOST, ONLINE_CHECK_PORT), ONLINE_CHECK_TIMEOUT);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
