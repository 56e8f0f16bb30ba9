/*
 * Keeps one Socket.IO client per URL in a map, so callers open, reuse and close connections by
 * URL. initSocketIO creates a socket with options from SocketIOHelper, attaches listeners for
 * connection events that only log, starts connecting and stores the socket. disConnectSocket and
 * release disconnect sockets and drop their entries. The map has no locking of its own.
 */
package com.bokecc.sdk.mobile.live.replay.net;

import android.text.TextUtils;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.socket.SocketIOHelper;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * SocketManager，创建SocketIO
 */
public class SocketManager {
    private static final String TAG = SocketManager.class.getSimpleName();

    /**
     * Keyed by the exact URL string, with at most one socket per key; an entry that is not
     * connected is replaced on the next initSocketIO.
     */
    private Map<String, Socket> sockets = new HashMap<String, Socket>();

    /**
     * 断开指定地址的SocketIO连接
     *
     * @param url
     */
    public void disConnectSocket(String url) {
        Socket socket = sockets.get(url);
        // A socket still connecting or reconnecting is disconnected and removed too.
        if (null != socket) {
            // 断开连接
            socket.disconnect();
            // Removing the entry lets a later initSocketIO for this URL build a fresh socket.
            sockets.remove(url);
        }
    }

    /**
     * 初始化SocketIO，并连接
     *
     * @param url
     */
    public void initSocketIO(final String url) {
        // A null or empty URL is ignored, and nothing is created or stored.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Socket socket = sockets.get(url);

        // A live connection to this URL is reused. A stored socket that is not connected is
        // disconnected and replaced.
        if (socket != null && socket.connected()) {
            return;
        }
        if (socket != null) {
            socket.disconnect();
        }

        // IO.socket parses the URL; a URISyntaxException is logged and not rethrown.
        try {
            socket = IO.socket(url, SocketIOHelper.getDWOptions());
        } catch (URISyntaxException e) {
            ELog.e(TAG, "getSocketIO failed :" + e.getMessage());
        }
        if (null != socket) {
            // These listeners only write log lines and never touch the map, so a socket that drops
            // stays stored until it is disconnected here or replaced.
            socket.on("connecting", new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    ELog.d(TAG, "Socket Connecting");
                }
            });
            socket.on("connect", new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    ELog.d(TAG, "Socket Connected");
                }
            });
            socket.on("error", new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    ELog.d(TAG, "Socket Error");
                }
            });
            socket.on("disconnect", new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    ELog.d(TAG, "Socket disconnect");
                }
            });
            socket.on("reconnect", new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    ELog.d(TAG, "DWLiveReplay Socket reconnect");
                }
            });
            ELog.d(TAG, "socket Start connect...:" + url);
            // connect() starts the connection without waiting for it, so the socket may be stored
            // while still connecting; initSocketIO treats such an entry as not connected.
            socket.connect();
            sockets.put(url, socket);
        }
    }

    /**
     * 断开所有SocketIO连接
     */
    public void release() {
        // Disconnects every socket, also one still connecting, then forgets all entries.
        Set<String> keys = this.sockets.keySet();
        // Entries are only read inside the loop and cleared afterwards, because removing them
        // while iterating the key set would throw ConcurrentModificationException.
        for (String key : keys) {
            Socket socket = sockets.get(key);
            if (null != socket) {
                socket.disconnect();
            }
        }
        sockets.clear();
    }
}
