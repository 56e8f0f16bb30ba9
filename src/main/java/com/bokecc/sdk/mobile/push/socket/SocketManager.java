/*
 * Holds at most one socket.io connection for the push side, as a process-wide singleton, and
 * treats a connected socket as logged in. connect replaces any earlier socket and wires its
 * connect and disconnect events to the isLogin flag and the current SocketLoginListener.
 * setLoginListener must be called after connect, because connect clears the listener. Events from
 * a socket that is no longer current are ignored.
 */
package com.bokecc.sdk.mobile.push.socket;

import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * 推流端聊天socket管理，连接成功即登录成功
 */
public class SocketManager {

    private static SocketManager instance;
    private Socket mSocket;
    private SocketLoginListener mLoginListener;
    /**
     * Volatile so that a change made on the socket's event thread is seen by other threads.
     */
    private volatile boolean isLogin = false;

    private SocketManager() {
    }

    public static synchronized SocketManager getInstance() {
        if (instance == null) {
            instance = new SocketManager();
        }
        return instance;
    }

    /**
     * 连接socket，每次返回新的socket
     *
     * @param url          连接地址，路径为直播间的namespace
     * @param reconnection 断开后是否自动重连
     */
    public Socket connect(String url, boolean reconnection) {
        // The previous socket is released first, so its later events see a different current
        // socket and are dropped.
        release();
        mLoginListener = null;
        IO.Options options = new IO.Options();
        // forceNew gives each call its own connection instead of sharing one manager for the same
        // address.
        options.forceNew = true;
        options.reconnection = reconnection;
        try {
            mSocket = IO.socket(url, options);
        } catch (URISyntaxException e) {
            // A malformed URL comes out as an unchecked IllegalArgumentException that wraps the
            // URISyntaxException.
            throw new IllegalArgumentException(e);
        }
        final Socket socket = mSocket;
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                synchronized (SocketManager.this) {
                    // Each listener keeps its own socket, so after another connect or a release
                    // mSocket differs and the event is ignored.
                    if (socket != mSocket) {
                        return;
                    }
                    isLogin = true;
                    if (mLoginListener != null) {
                        mLoginListener.onLogin();
                    }
                }
            }
        });
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (socket != mSocket) {
                    return;
                }
                isLogin = false;
                if (mLoginListener != null) {
                    mLoginListener.onLogout();
                }
            }
        });
        socket.connect();
        return socket;
    }

    /**
     * 设置登录监听，已连接时立即回调onLogin
     */
    public synchronized void setLoginListener(SocketLoginListener listener) {
        mLoginListener = listener;
        // Replays onLogin when the socket is already connected, so a listener set after the
        // connect event still learns of the login.
        if (isLogin && listener != null) {
            listener.onLogin();
        }
    }

    /**
     * 断开并释放socket
     */
    public void release() {
        Socket socket = mSocket;
        // mSocket is cleared before disconnect, so this socket's disconnect event fails the
        // current-socket check and does not call onLogout; off then removes all of its listeners.
        mSocket = null;
        isLogin = false;
        if (socket != null) {
            socket.disconnect();
            socket.off();
        }
    }

    public interface SocketLoginListener {

        void onLogin();

        void onLogout();
    }
}
