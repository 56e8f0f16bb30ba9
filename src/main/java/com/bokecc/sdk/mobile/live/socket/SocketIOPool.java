/*
 * Creates socket.io sockets and records each one it hands out in a static list, so one call can
 * disconnect and forget all of them. Both public methods are synchronized on the class, which
 * serialises socket creation against bulk teardown. The private helper takes no lock and is called
 * from inside disConnectSocket.
 */
package com.bokecc.sdk.mobile.live.socket;

import android.text.TextUtils;
import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 管理socketIO的类
 * 
 */
public class SocketIOPool {
	/**
	 * 创建的socket对象
	 */
	private static List<Socket> sockets = new ArrayList<Socket>();

	/**
	 * 断开并移除所有socket
	 */
	private static void disconnectAll() {
		// Removing through the iterator while walking the list avoids
		// ConcurrentModificationException and leaves the list empty.
		Iterator<Socket> iterator = sockets.iterator();
		while(iterator.hasNext()){
			iterator.next().disconnect();
			iterator.remove();
		}
	}

	/**
	 * 关闭socket连接
	 */
	public static synchronized void disConnectSocket() {
		disconnectAll();
	}

	/**
	 * 获取socket,调用此函数会创建socket,使用完成需要调用disconnect断开
	 * 
	 * @param url
	 * @param opts
	 * @return
	 */
	public static synchronized Socket getSocketIO(String url,
			IO.Options opts) {
		try {
			// A null or empty url returns null without creating or recording a socket.
			if(TextUtils.isEmpty(url)){
				return null;
			}
			// IO.socket only builds the socket; connecting is left to the caller.
			Socket socket = IO.socket(url, opts);
			sockets.add(socket);
			return socket;
		} catch (NullPointerException e) {
			Log.e(SocketIOPool.class.getName(), e.getLocalizedMessage());
			return null;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
	}
}
