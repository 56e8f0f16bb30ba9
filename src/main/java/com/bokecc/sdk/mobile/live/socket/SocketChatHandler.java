/*
 * Sends and receives chat traffic for a live room over a socket.io Socket, and gates almost every
 * path on the room template's chat-view setting. The send methods stop early on a null socket or
 * template. When the chat view is "0" they report a permission notice to the listener, and
 * otherwise they emit only while the socket is connected. The regist methods attach Emitter
 * listeners that parse the first event argument, usually as JSON, into ChatMessage,
 * PrivateChatInfo or plain values, and forward the result to the DWLiveListener. In each callback
 * the chat-view check runs when the event arrives, not at registration. The class keeps no fields
 * besides its log tag.
 */
package com.bokecc.sdk.mobile.live.socket;

import android.util.Log;

import com.bokecc.sdk.mobile.live.DWLiveListener;
import com.bokecc.sdk.mobile.live.pojo.ChatMessage;
import com.bokecc.sdk.mobile.live.pojo.PrivateChatInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.pojo.Viewer;
import com.bokecc.sdk.mobile.live.util.TimeUtil;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * socket信息处理类
 * 
 */
public final class SocketChatHandler {

	/**
	 * Log tag for the handlers that report JSON parse failures through Log.e; the ban and unban
	 * handlers print a stack trace instead.
	 */
	private static final String TAG_CHAT = "SocketChatHandler";

	/**
	 * 发送公聊消息 (使用带缓存的发送)
	 * 
	 * @param socket
	 * @param command
	 */
	public void sendPublicChatMsg(DWLiveListener dwLiveListener, Socket socket,
			TemplateInfo templateInfo, String command) {
		// A null socket or template turns the call into a no-op. The listener may be null, because
		// it is used only for the permission notice.
		if (socket == null || templateInfo == null)
			return;
		// A chat-view value of "0" blocks sending: a non-null listener gets an information message
		// saying the user has no chat permission, and nothing is emitted.
		if ("0".equals(templateInfo.getChatView())) {
			if (dwLiveListener != null)
				dwLiveListener.onInformation("您没有聊天的权限");
			return;
		}
		// While the socket is disconnected the command is not emitted and the caller gets no
		// signal either way.
		if (socket.connected()) {
			// The command string is emitted unchanged, so the caller must already have built the
			// chat payload.
			socket.emit(SocketEventString.CHAT_MESSAGE, command);
		}
	}

	/**
	 * Performs the same null checks, permission check and connected-only emit on the chat-message
	 * event as sendPublicChatMsg, line for line.
	 */
	public void sendPublicChatMsgNoBuffer(DWLiveListener dwLiveListener,
			Socket socket, TemplateInfo templateInfo, String command) {
		if (socket == null || templateInfo == null)
			return;
		if ("0".equals(templateInfo.getChatView())) {
			if (dwLiveListener != null)
				dwLiveListener.onInformation("您没有聊天的权限");
			return;
		}
		if (socket.connected()) {
			socket.emit(SocketEventString.CHAT_MESSAGE, command);
		}
	}
	
	/**
	 * 发送私聊消息
	 * 
	 * @param socket
	 * @param viewer
	 * @param receiverUserId
	 * @param msg
	 */
	public void sendPrivateChatMsg(DWLiveListener dwLiveListener, Socket socket,
                                   TemplateInfo templateInfo, Viewer viewer,
                                   String receiverUserId, String msg) {
		// Unlike the public send, a null viewer also aborts the call, because the sender's id and
		// name come from it.
		if (socket == null || templateInfo == null || viewer == null) {
			return;
		}
		if ("0".equals(templateInfo.getChatView())) {
			if (dwLiveListener != null)
				dwLiveListener.onInformation("您没有聊天的权限");
			return;
		}
		if (socket.connected()) {
			PrivateChatInfo privateChatInfo = new PrivateChatInfo();
			// Builds the payload here: sender id and name from the viewer, a role fixed to
			// "student", the receiver id and text as given, and the current time from TimeUtil.
			privateChatInfo.setFromUserId(viewer.getId())
					.setFromUserName(viewer.getName()).setFromUserRole("student")
					.setToUserId(receiverUserId).setMsg(msg)
					.setTime(TimeUtil.getCurrentTime());
			// PrivateChatInfo serialises itself to a JSON string, which is emitted on the
			// private-chat event.
			socket.emit(SocketEventString.PRIVATE_CHAT,
					privateChatInfo.getPrivateChatJsonStr());
		}
	}

	/**
	 * 注册公聊消息
	 * 
	 * @param socket
	 * @param templateInfo 
	 */
	public void registPublicChatMessageListener(final DWLiveListener listener,
			final Socket socket, final TemplateInfo templateInfo) {
		// Only listener and socket are checked, yet templateInfo must be non-null because every
		// callback reads its chat view.
		if (listener == null || socket == null) {
			return;
		}
		// socket.on adds a new listener on each call, so registering twice on one socket delivers
		// each message twice.
		socket.on(SocketEventString.CHAT_MESSAGE, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				if ("0".equals(templateInfo.getChatView()))
					return;
				try {
					// Only the first argument is read, and its toString() is parsed, so a payload
					// that is either a JSONObject or a JSON string works.
					ChatMessage chatMessage = new ChatMessage(new JSONObject(
							args[0].toString()), true);
					listener.onPublicChatMessage(chatMessage);
				} catch (JSONException e) {
					// A malformed payload is logged and dropped, and the listener is not told.
					Log.e(TAG_CHAT, e.getMessage());
				}
			}
		});
	}

	/**
	 * 注册私聊消息
	 * 
	 * @param socket
	 * @param templateInfo 
	 */
	public void registPrivateChatListener(final DWLiveListener listener,
			final Socket socket, final TemplateInfo templateInfo) {
		// Here a null template also prevents registration.
		if (listener == null || socket == null || templateInfo == null) {
			return;
		}
		socket.on(SocketEventString.PRIVATE_CHAT, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				if ("0".equals(templateInfo.getChatView()))
					return;
				try {
					PrivateChatInfo privateChatInfo = new PrivateChatInfo(new JSONObject(
							args[0].toString()));
					listener.onPrivateChat(privateChatInfo);
				} catch (JSONException e) {
					Log.e(TAG_CHAT, e.getMessage());
				}
			}
		});
	}

	/**
	 * 注册发送者给自己的私聊消息
	 * 
	 * @param socket
	 * @param templateInfo 
	 */
	public void registPrivateChatSelfListener(final DWLiveListener listener,
			final Socket socket, final TemplateInfo templateInfo) {
		if (listener == null || socket == null || templateInfo == null) {
			return;
		}
		// The separate private-chat-self event is parsed the same way as private chat, but it goes
		// to onPrivateChatSelf instead of onPrivateChat.
		socket.on(SocketEventString.PRIVATE_CHAT_SELF, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				if ("0".equals(templateInfo.getChatView()))
					return;
				try {
					PrivateChatInfo privateChatInfo = new PrivateChatInfo(new JSONObject(
							args[0].toString()));
					listener.onPrivateChatSelf(privateChatInfo);
				} catch (JSONException e) {
					Log.e(TAG_CHAT, e.getMessage());
				}
			}
		});
	}

	/**
	 * 注册聊天消息状态
	 * 
	 * @param socket
	 * @param templateInfo 
	 */
	public void registChatMessageStatusListener(final DWLiveListener listener,
			final Socket socket, final TemplateInfo templateInfo) {
		// templateInfo is not checked here but is read in the callback, so it must be non-null.
		if (listener == null || socket == null)
			return;
		socket.on(SocketEventString.CHAT_MESSAGE_STATUS_MANAGER,
				new Emitter.Listener() {
					@Override
					public void call(Object... args) {
						if ("0".equals(templateInfo.getChatView()))
							return;
						// The status is passed on as the raw string form of the first argument,
						// with no JSON parsing, so no parse error is caught here.
						String status = args[0].toString();
						listener.onChatMessageStatus(status);
					}
				});
	}

	/**
	 * 注册自定义消息
	 * 
	 * @param socket
	 */
	public void registCustomMessageListener(final DWLiveListener listener,
			final Socket socket) {
		if (listener == null || socket == null) {
			return;
		}
		// Custom messages are not gated by the chat view; no template is taken at all.
		socket.on(SocketEventString.CUSTOM_MESSAGE, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				try {
					// Only the "message" field is forwarded. A payload without it throws
					// JSONException and is logged.
					String message = new JSONObject(args[0].toString())
							.getString("message");
					listener.onCustomMessage(message);
				} catch (JSONException e) {
					Log.e(TAG_CHAT, e.getMessage());
				}
			}
		});
	}

	/**
	 * 注册全体禁言消息
	 * 
	 * @param socket
	 * @param templateInfo 
	 */
	public void registBanChatMessageListener(final DWLiveListener listener,
			final Socket socket, final TemplateInfo templateInfo) {
		if (listener == null || socket == null || templateInfo == null) {
			return;
		}
		socket.on(SocketEventString.BAN_CHAT, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				if ("0".equals(templateInfo.getChatView()))
					return;
				try {
					// The integer "mode" field is forwarded as it is. A missing or non-numeric
					// mode is printed as a stack trace, and the listener is not called.
					int mode = new JSONObject(args[0].toString()).getInt("mode");
					listener.onBanChat(mode);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 注册解除全体禁言消息
	 * 
	 * @param socket
	 * @param templateInfo 
	 */
	public void registUnBanChatMessageListener(final DWLiveListener listener,
			final Socket socket, final TemplateInfo templateInfo) {
		if (listener == null || socket == null || templateInfo == null) {
			return;
		}
		socket.on(SocketEventString.UNBAN_CHAT, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				if ("0".equals(templateInfo.getChatView()))
					return;
				try {
					// Mirrors the ban handler, with the same "mode" field, for the unban event.
					int mode = new JSONObject(args[0].toString()).getInt("mode");
					listener.onUnBanChat(mode);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 注册单个禁言消息
	 * 
	 * @param socket
	 * @param templateInfo 
	 */
	public void registSilenceUserChatMessageListener(final DWLiveListener listener,
                                                     final Socket socket, final TemplateInfo templateInfo) {
		if (listener == null || socket == null || templateInfo == null) {
			return;
		}
		socket.on(SocketEventString.SILENCE_USER_CHAT_MESSAGE, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				if ("0".equals(templateInfo.getChatView()))
					return;
				try {
					// Silenced-user messages are parsed exactly like public chat, with the same
					// true flag, but go to onSilenceUserChatMessage.
					ChatMessage chatMessage = new ChatMessage(new JSONObject(
							args[0].toString()), true);
					listener.onSilenceUserChatMessage(chatMessage);
				} catch (JSONException e) {
					Log.e(TAG_CHAT, e.getMessage());
				}
			}
		});
	}
	
	/**
	 * 注册聊天内容处理 广播
	 * 
	 * @param socket
	 * @param templateInfo 
	 */
	public void registerBanDeleteChatMessageListener(final DWLiveListener listener, final Socket socket, final TemplateInfo templateInfo) {
		if (listener == null || socket == null || templateInfo == null) {
			return;
		}
		socket.on(SocketEventString.BAN_DELETE_CHAT, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				if ("0".equals(templateInfo.getChatView()))
					return;
				try {
					JSONObject data = new JSONObject(args[0].toString());
					// A payload without viewerId is ignored quietly instead of raising a
					// JSONException.
					if (!data.has("viewerId")) {
						return;
					}
					String viewerId = data.getString("viewerId");
					if (listener != null) {
						listener.onBanDeleteChat(viewerId);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
