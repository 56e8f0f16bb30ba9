/*
 * Builds the socket.io connection options and the push-server URLs for live and replay sessions
 * from the backend's room data. getDWOptions returns a fresh Options on each call. With forceNew
 * set, each socket gets its own connection, and it allows up to five reconnection attempts. Both
 * URL builders look up the server host under the given node key, return null when that key is
 * absent, and append a session id plus fixed platform and terminal parameters.
 */
package com.bokecc.sdk.mobile.live.socket;

import com.bokecc.sdk.mobile.live.pojo.Viewer;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import io.socket.client.IO;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * socket.io帮助类
 * 
 */
public final class SocketIOHelper {

	/**
	 * 重连次数
	 */
	public static final int SOCKET_IO_RECONNECT_ATTEMPTS = 5;

	/**
	 * 获取socket.io配置
	 * 
	 * @return
	 */
	public static IO.Options getDWOptions() {
		IO.Options options = new IO.Options();
		options.forceNew = true;
		options.reconnectionAttempts = SOCKET_IO_RECONNECT_ATTEMPTS;
		options.reconnection = true;
		// The timeout is in milliseconds, so a connection attempt is given five seconds.
		options.timeout = 5000L;
		return options;
	}

	/**
	 * 从后台返回的数据中解析推送服务器地址
	 * 
	 * @param jsonObject
	 * @param viewer
	 * @return
	 * @throws JSONException
	 */
	public static String getPusherUrl(JSONObject jsonObject, Viewer viewer,
			boolean secure, String node, String roomId)
			throws JSONException {
		StringBuilder url = new StringBuilder();
		String server = null;
		// A missing node key yields null and not an exception.
		if (jsonObject.has(node)) {
			server = jsonObject.getString(node);
		} else {
			return null;
		}
		if (secure) {
			url.append("https://").append(server);
		} else {
			url.append("http://").append(server);
		}
		url.append("/").append(roomId).append("?");
		// HashMap keeps no fixed order, so the order of the parameters in the query may vary
		// between runs.
		Map<String, String> params = new HashMap<String, String>();
		// A null viewer sends an empty sessionid and does not fail.
		params.put("sessionid", viewer == null ? "" : viewer.getKey());
		params.put("platform", "2");
		params.put("terminal", "1");
		url.append(HttpUtil.createQueryString(params));
		return url.toString();
	}

	public static String getReplayPusherUrl(JSONObject jsonObject,
			String userId, boolean secure, String node, String roomId)
			throws JSONException {
		StringBuilder url = new StringBuilder();
		String server = null;
		if (jsonObject.has(node)) {
			server = jsonObject.getString(node);
		} else {
			return null;
		}
		if (secure) {
			url.append("https://").append(server);
		} else {
			url.append("http://").append(server);
		}
		url.append("/").append("replay?").append("roomid=").append(roomId)
				.append("&");
		Map<String, String> params = new HashMap<String, String>();
		// Here the given userId is sent as the sessionid in place of a viewer key.
		params.put("sessionid", userId);
		params.put("platform", "2");
		params.put("terminal", "1");
		url.append(HttpUtil.createQueryString(params));
		return url.toString();
	}
}
