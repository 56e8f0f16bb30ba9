/*
 * Handles the classroom interaction events of a live room: prizes, roll calls, votes and
 * lotteries. It registers socket.io listeners that parse JSON payloads and forward them to a
 * DWLiveListener, and it emits the viewer's answers. Roll-call and vote identifiers arrive with
 * the start events and are kept in instance fields, then copied into the answers. For that reason
 * sendRollCall and sendVoteResult must be called on the same instance that registered the start
 * listeners, after the matching start event. Each new start event overwrites the stored ids, so an
 * answer targets the most recent roll call or vote.
 */
package com.bokecc.sdk.mobile.live.socket;

import android.util.Log;

import com.bokecc.sdk.mobile.live.DWLiveListener;
import com.bokecc.sdk.mobile.live.pojo.Viewer;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * socket信息处理类
 * 
 */
public final class SocketEventHandler {

	/**
	 * Log tag for JSON failures in both the listeners and the send methods.
	 */
	private static final String TAG_EVENT = "SocketEventHandler";

	/**
	 * Both roll-call fields are set from the latest start-roll-call event and echoed back by
	 * sendRollCall; they stay null until such an event arrives.
	 */
	private String rollCallId;
	private String rollCallPublisherId;
	/**
	 * Both vote fields are set from the latest start-vote event and echoed back by both
	 * sendVoteResult overloads.
	 */
	private String voteId;
	private String votePublisherId;

	/**
	 * 注册奖品发送事件
	 * 
	 * @param listener
	 * @param socket
	 */

	public void registPrizeSendListener(final DWLiveListener listener,
			final Socket socket) {
		if (listener == null || socket == null)
			return;
		socket.on(SocketEventString.PRIZE_SEND, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				try {
					JSONObject data = new JSONObject(args[0].toString());
					String viewerId = data.getString("viewerId");
					String viewerName = data.getString("viewerName");
					// All three fields are required: if any of them is missing, the whole event is
					// dropped before the listener runs.
					int type = data.getInt("type");
					listener.onPrizeSend(type, viewerId, viewerName);
				} catch (JSONException e) {
					Log.e(TAG_EVENT, e.getLocalizedMessage());
				}
			}
		});
	}

	/**
	 * 注册点名开始事件
	 * 
	 * @param listener
	 * @param socket
	 */
	public void registRollCallListener(final DWLiveListener listener,
			final Socket socket) {
		if (listener == null || socket == null)
			return;
		socket.on(SocketEventString.START_ROLLCALL, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				try {
					JSONObject data = new JSONObject(args[0].toString());
					// duration is read first, so a payload lacking it leaves the stored ids
					// unchanged. A payload missing only publisherId updates rollCallId but keeps
					// the previous publisher id.
					int duration = data.getInt("duration");
					rollCallId = data.getString("rollcallId");
					rollCallPublisherId = data.getString("publisherId");
					listener.onRollCall(duration);
				} catch (JSONException e) {
					Log.e(TAG_EVENT, e.getLocalizedMessage());
				}
			}
		});
	}

	/**
	 * Answers the most recent roll call with the stored ids, and does nothing when the socket is
	 * null or disconnected.
	 */
	public void sendRollCall(Socket socket, String userId, String userName) {
		if (socket == null || !socket.connected())
			return;
		try {
			JSONObject data = new JSONObject();
			data.put("userId", userId);
			data.put("userName", userName);
			data.put("rollcallId", rollCallId);
			data.put("publisherId", rollCallPublisherId);
			socket.emit(SocketEventString.ANSWER_ROLLCALL, data.toString());
		} catch (JSONException e) {
			Log.e(TAG_EVENT, e.getLocalizedMessage());
		}

	}

	/**
	 * 注册投票开始事件
	 * 
	 * @param listener
	 * @param socket
	 */
	public void registStartVoteListener(final DWLiveListener listener,
			final Socket socket) {
		if (listener == null || socket == null)
			return;
		socket.on(SocketEventString.START_VOTE, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				try {
					JSONObject data = new JSONObject(args[0].toString());
					// voteCount and voteType go to the listener, while the vote id and publisher
					// are kept for the reply.
					int voteCount = data.getInt("voteCount");
					int voteType = data.getInt("voteType");
					voteId = data.getString("voteId");
					votePublisherId = data.getString("publisherId");
					listener.onVoteStart(voteCount, voteType);
				} catch (JSONException e) {
					Log.e(TAG_EVENT, e.getLocalizedMessage());
				}
			}
		});
	}

	/**
	 * 注册投票停止事件
	 * 
	 * @param listener
	 * @param socket
	 */
	public void registStopVoteListener(final DWLiveListener listener,
			final Socket socket) {
		if (listener == null || socket == null)
			return;
		socket.on(SocketEventString.STOP_VOTE, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				// The payload is ignored; only the fact that the vote stopped is signalled.
				listener.onVoteStop();
			}
		});
	}

	/**
	 * 发送投票
	 * 
	 * @param socket
	 * @param voteOption
	 */
	public void sendVoteResult(Socket socket, int voteOption) {
		// Single-choice reply: voteOption is written as one plain number next to the stored vote
		// id and publisher.
		if (socket == null || !socket.connected())
			return;
		try {
			JSONObject data = new JSONObject();
			data.put("voteId", voteId);
			data.put("voteOption", voteOption);
			data.put("publisherId", votePublisherId);
			socket.emit(SocketEventString.REPLY_VOTE, data.toString());
		} catch (JSONException e) {
			Log.e(TAG_EVENT, e.getLocalizedMessage());
		}
	}

	/**
	 * 发送多选投票
	 * 
	 * @param socket
	 * @param voteOption
	 */
	public void sendVoteResult(Socket socket, ArrayList<Integer> voteOption) {
		if (socket == null || !socket.connected())
			return;
		try {
			JSONObject data = new JSONObject();
			data.put("voteId", voteId);
			// Multi-choice reply: the list becomes a JSON array, so options [0, 2] are sent as
			// "voteOption":[0,2] under the same voteId and publisherId.
			data.put("voteOption", new JSONArray(voteOption));
			data.put("publisherId", votePublisherId);
			socket.emit(SocketEventString.REPLY_VOTE, data.toString());
		} catch (JSONException e) {
			Log.e(TAG_EVENT, e.getLocalizedMessage());
		}
	}

	/**
	 * 注册投票结果事件
	 * 
	 * @param listener
	 * @param socket
	 */
	public void registVoteResultListener(final DWLiveListener listener,
			final Socket socket) {
		if (listener == null || socket == null)
			return;
		socket.on(SocketEventString.VOTE_RESULT, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				try {
					JSONObject result = new JSONObject(args[0].toString());

					// The whole result object is handed to the listener; nothing is extracted from
					// it here.
					listener.onVoteResult(result);
				} catch (JSONException e) {
					Log.e(TAG_EVENT, e.getLocalizedMessage());
				}
			}
		});
	}

	/**
	 * 注册抽奖开始事件，代表抽奖可以进行
	 * 
	 * @param listener
	 * @param socket
	 */
	public void registStartLotteryListener(final DWLiveListener listener,
			final Socket socket) {
		if (listener == null || socket == null)
			return;
		socket.on(SocketEventString.START_LOTTERY, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				try {
					JSONObject data = new JSONObject(args[0].toString());
					// Start and stop lottery events each forward only their lotteryId.
					String lotteryId = data.getString("lotteryId");
					listener.onStartLottery(lotteryId);
				} catch (JSONException e) {
					Log.e(TAG_EVENT, e.getLocalizedMessage());
				}
			}
		});
	}

	/**
	 * 注册抽奖结束事件，代表抽奖已经结束
	 * 
	 * @param listener
	 * @param socket
	 */
	public void registStopLotteryListener(final DWLiveListener listener,
			final Socket socket) {
		if (listener == null || socket == null)
			return;
		socket.on(SocketEventString.STOP_LOTTERY, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				try {
					JSONObject data = new JSONObject(args[0].toString());
					String lotteryId = data.getString("lotteryId");
					listener.onStopLottery(lotteryId);
				} catch (JSONException e) {
					Log.e(TAG_EVENT, e.getLocalizedMessage());
				}
			}
		});
	}

	/**
	 * 注册抽奖获奖事件
	 * 
	 * @param listener
	 * @param socket
	 * @param viewer
	 */
	public void registWinLotteryListener(final DWLiveListener listener,
			final Socket socket, final Viewer viewer) {
		if (listener == null || socket == null)
			return;
		socket.on(SocketEventString.WIN_LOTTERY, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				try {
					JSONObject data = new JSONObject(args[0].toString());
					// If remainNum is above zero, onStartLottery fires again with the same
					// lotteryId before the result. For example, remainNum 2 produces both
					// callbacks, while remainNum 0 produces only the result.
					int remainNum = data.getInt("remainNum");
					String lotteryCode = data.getString("lotteryCode");
					String viewerId = data.getString("viewerId");
					String viewerName = data.getString("viewerName");
					String lotteryId = data.getString("lotteryId");
					if (remainNum > 0) {
						listener.onStartLottery(lotteryId);
					}
					// This viewer counts as the winner only when both id and name match the
					// payload, and only then is the lottery code passed; otherwise the code is
					// null. The viewer is not checked at registration and must be non-null.
					if (viewer.getId().equals(viewerId)
							&& viewer.getName().equals(viewerName)) {
						listener.onLotteryResult(true, lotteryCode, lotteryId,
								viewerName);
					} else {
						listener.onLotteryResult(false, null, lotteryId,
								viewerName);
					}
				} catch (JSONException e) {
					Log.e(TAG_EVENT, e.getLocalizedMessage());
				}
			}
		});
	}
}
