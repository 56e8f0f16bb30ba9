/*
 * Holds the socket.io event names shared by the handlers. The same constant is passed to socket.on
 * to listen and to socket.emit to send, so each value must match the name the server uses. The
 * groups cover chat, moderation, room state, speaking, questions and practice, hand raising, roll
 * call, lottery, voting and questionnaires. Changing a value changes the wire name for every
 * sender and listener that refers to it.
 */
package com.bokecc.sdk.mobile.live.socket;

/**
 * socket.io事件类
 * 
 */
public class SocketEventString {

	public static final String BROADCAST_ACTION = "broadcast_action";
	public static final String BROADCAST_MSG = "broadcast_msg";
	public static final String ANIMATION_CHANGE = "animation_change";

	/**
	 * The chat-message name is used both to emit public chat and to listen for it.
	 */
	public static final String CHAT_MESSAGE = "chat_message";
	public static final String SILENCE_USER_CHAT_MESSAGE = "silence_user_chat_message";
	/**
	 * PRIVATE_CHAT is likewise used in both directions, while SocketChatHandler only listens for
	 * PRIVATE_CHAT_SELF.
	 */
	public static final String PRIVATE_CHAT = "private_chat";
	public static final String PRIVATE_CHAT_SELF = "private_chat_self";

	public static final String INFORMATION = "information";
	public static final String BAN_CHAT = "ban_chat";
	public static final String UNBAN_CHAT = "unban_chat";
	/**
	 * SocketChatHandler reads a viewerId from this event's payload and ignores the event when that
	 * field is absent.
	 */
	public static final String BAN_DELETE_CHAT = "ban_delete_chat";
	public static final String ANNOUNCEMENT = "announcement";
	public static final String PAGE_CHANGE = "page_change";
	public static final String ROOM_SETTING = "room_setting";
	public static final String ROOM_TEACHER = "room_teachers";
	public static final String ROOM_USER_COUNT = "room_user_count";
	/**
	 * The constant's name differs from its value; listeners match on the value string, not the
	 * name.
	 */
	public static final String CHAT_MESSAGE_STATUS_MANAGER = "chat_log_manage";
	public static final String CUSTOM_MESSAGE = "custom_message";
	// 以下为发言相关
	public static final String SPEAK_MESSAGE = "speak_message";
	public static final String BAN_STREAM = "ban_stream";
	public static final String UNBAN_STREAM = "unban_stream";
	public static final String PUBLISH_STREAM = "publish_stream";
	public static final String END_STREAM = "end_stream";

	public static final String QUESTION = "question";
	/**
	 * server端通知有答案
	 */
	public static final String ANSWER = "answer";
	/**
	 * server端通知有题目发布
	 */
	public final static String PUBLISH_QUESTION = "publish_question";

	/**
	 * 信息提示
	 */
	public final static String NOTIFICATION = "notification";
	/**
	 * 被踢出
	 */
	public final static String KICK_OUT = "kick_out";

	public final static String PRACTICE_PUBLISH = "practice_publish";
	public final static String PRACTICE_CLOSE = "practice_close";
	public static final String PRACTICE_STOP = "practice_stop";

	public final static String DRAW = "draw";
	public final static String CHANGE_NICKNAME = "change_nickname";

	public final static String SWITCH_SOURCE = "switch_source";

	/************************* 举手发言 ******************************/
	public final static String START_PUNCH = "start_punch";
	/**
	 * Hand-raising stop pairs with START_PUNCH just above it.
	 */
	public final static String STOP_PUNCH = "stop_punch";
	/** 响应举手 */
	public final static String ACCEPT_SPEAK = "accept_speak";
	/** 发言连接断开 */
	public final static String SPEAK_DISCONNECT = "speak_disconnect";
	/** 第三方发言连接断开 */
	public final static String SPEAK_DISCONNECT_THIRD_PART = "speak_disconnect_third_party";
	/** 当前发言用户列表 */
	public final static String SPEAK_PEER_LIST = "speak_peer_list";

	/************************* 鉴权 ******************************/
	public static final String AUTHORIZED = "authorized";

	/************************* 点名 ******************************/
	/** 启动点名环节 */
	public static final String START_ROLLCALL = "start_rollcall";
	/** 学生端回复点名 */
	public static final String ANSWER_ROLLCALL = "answer_rollcall";

	/************************* 抽奖 ******************************/
	public static final String START_LOTTERY = "start_lottery";
	/**
	 * Start, stop and win lottery payloads each carry a lotteryId, which SocketEventHandler passes
	 * to the listener.
	 */
	public static final String STOP_LOTTERY = "stop_lottery";
	/** 抽奖结果 */
	public static final String WIN_LOTTERY = "win_lottery";
	/** 奖品发送 */
	public static final String PRIZE_SEND = "prize_send";

	/************************* 投票 ******************************/
	/** 启动学员端投票提示 */
	public static final String START_VOTE = "start_vote";
	/** 回复老师端投票问题 */
	public static final String REPLY_VOTE = "reply_vote";
	/** 停止学员端投票提示 */
	public static final String STOP_VOTE = "stop_vote";
	/** 投票结果 */
	public static final String VOTE_RESULT = "vote_result";

	/************************* 互动直播  ******************************/
	/** 出现提醒*/
	public static final String HDUSER_IN_REMIND = "in_remind";
	/** 消失提醒*/
	public static final String HDUSER_OUT_REMIND = "out_remind";
	/** 全体禁言广播*/
	public static final String HDUSER_BAN_CHAT_BROADCAST = "ban_chat_broadcast";
	/** 老师发布问卷通知*/
	public static final String QUESTIONNAIRE_PUBLISH = "questionnaire_publish";
	/** 老师发布外部问卷通知*/
	public static final String EXTERANL_QUESTIONNAIRE_PUBLISH = "external_questionnaire_publish";
	/** 老师停止问卷发布通知*/
	public static final String QUESTIONNAIRE_PUBLISH_STOP = "questionnaire_publish_stop";
	/** 老师停止问卷统计通知*/
	public static final String QUESTIONNAIRE_PUBLISH_STATIS = "questionnaire_publish_statis";
}
