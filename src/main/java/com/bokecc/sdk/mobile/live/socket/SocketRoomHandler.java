/*
 * Registers socket.io event handlers on a caller-supplied Socket. Each handler turns one room
 * event payload, usually JSON text, into calls on a DWLiveListener, an RtcClient, the shared
 * RoomInfo or the document view. Three fields carry state between handlers. The static videoMain
 * keeps the last video/document focus, so a focus callback fires only when that focus changes.
 * lastPageAction holds the newest page change or animation, which is replayed when the mode
 * switches to NORMAL_MODE. docModeType decides whether delayed page updates are drawn at all. The
 * regist methods must run before the matching events arrive, and the two send methods emit
 * requests whose replies come back on handlers registered under the same event names.
 */
package com.bokecc.sdk.mobile.live.socket;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bokecc.sdk.mobile.live.DWLive;
import com.bokecc.sdk.mobile.live.DWLiveListener;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.pojo.BanChatBroadcast;
import com.bokecc.sdk.mobile.live.pojo.BroadCastAction;
import com.bokecc.sdk.mobile.live.pojo.BroadCastMsg;
import com.bokecc.sdk.mobile.live.pojo.PageInfo;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.SettingInfo;
import com.bokecc.sdk.mobile.live.pojo.TeacherInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.pojo.UserRedminAction;
import com.bokecc.sdk.mobile.live.rtc.RtcClient;
import com.bokecc.sdk.mobile.live.widget.DocView;
import com.bokecc.sdk.mobile.live.widget.DocWebView;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each regist call adds a new Emitter.Listener through Socket.on, so registering the same event
 * twice on one socket delivers every event twice.
 */
public final class SocketRoomHandler {
    private static final String TAG = "SocketRoomHandler";

    /**
     * These strings are socket.io event names and must match the server's names exactly. The
     * user-count and teacher-count names are used both for listening and for the requests sent by
     * the send methods.
     */
    private static final String SOCKET_SWITCH_SOURCE = "switch_source";
    private static final String SOCKET_UNBAN_STREAM = "unban_stream";
    private static final String SOCKET_BAN_STREAM = "ban_stream";
    private static final String SOCKET_KICK_OUT = "kick_out";
    private static final String SOCKET_NOTIFICATION = "notification";
    private static final String SOCKET_ROOM_SETTING = "room_setting";
    private static final String SOCKET_PAGE_CHANGE = "page_change";
    private static final String SOCKET_ANIMATION_CHANGE = "animation_change";
    private static final String SOCKET_BROADCAST_MSG = "broadcast_msg";
    private static final String SOCKET_BROADCAST_ACTION = "broadcast_action";
    private static final String SOCKET_INFORMATION = "information";
    private static final String SOCKET_ROOM_USER_COUNT = "room_user_count";
    private static final String SOCKET_ROOM_TEACHER_COUNT = "room_teachers";
    private static final String SOCKET_IN_REMIND = "in_remind";
    private static final String SOCKET_OUT_REMIND = "out_remind";
    private static final String SOCKET_BAN_CHAT_BROADCAST = "ban_chat_broadcast";

    /**
     * Static, so it is shared by every instance of this handler. Null means no focus has been
     * decided yet, so the next room_setting that carries layout_video_main always fires
     * onSwitchVideoDoc. setVideoMainNULL puts it back to null.
     */
    private static Boolean videoMain;
    /**
     * Holds one of two things: the JSON text of a page_change message, or a string of the form
     * "javascript:animationChange(<json>)". The delayed page and animation runnables write it, and
     * so does setHistoryDocChangeInfo.
     */
    private String lastPageAction = null;
    /**
     * Null until one of the two setters runs. Only NORMAL_MODE lets the delayed page and animation
     * runnables draw, but lastPageAction is recorded in every mode.
     */
    private DWLive.DocModeType docModeType;

    public interface DocPageChangeCallback {
        void onPageChange(Object pageInfo);
    }

    /**
     * 切换文档显示模式
     */
    public void changeDocModeType(final DWLive.DocModeType docModeType, final DocView docView) {
        // The mode is stored before the null check, so later socket events follow the new mode
        // even when no view is supplied here.
        this.docModeType = docModeType;
        if (docView == null || docView.getWebView() == null) { return; }
        // A replay happens only when switching to NORMAL_MODE with something saved, for example
        // page changes that arrived while another mode was active.
        if (this.docModeType == DWLive.DocModeType.NORMAL_MODE && !TextUtils.isEmpty(lastPageAction)) {
            // Posting runs the replay on the web view's thread after any work already queued
            // there. lastPageAction is read when the runnable runs, not when it is posted.
            docView.getWebView().post(new Runnable() {
                @Override
                public void run() {
                    // A saved animation goes back through animationChange, a page through changePage.
                    String prefix = "javascript:animationChange(";
                    // The prefix is 27 characters long. For "javascript:animationChange({"a":1})",
                    // dropping the prefix and the trailing ")" leaves {"a":1}, which
                    // animationChange takes as raw JSON.
                    if (lastPageAction.startsWith(prefix)) {
                        docView.animationChange(lastPageAction.substring(prefix.length(), lastPageAction.length() - 1));
                    } else {
                        docView.changePage(lastPageAction);
                    }
                }
            });
        }
    }

    /**
     * 设置历史文档
     */
    public void setHistoryDocChangeInfo(String historyMessage) {
        // Null or empty input returns at once and leaves lastPageAction unchanged.
        if (TextUtils.isEmpty(historyMessage)) { return; }
        JSONObject jsonObject = null;
        try {
            JSONObject json = new JSONObject(historyMessage);
            // The "pageChange" value is read as text and then parsed again as a JSON array of page
            // records.
            String pageChangeStr = json.getString("pageChange");
            JSONArray arr = new JSONArray(pageChangeStr);
            if(arr.length() > 0){
                // The last array element is taken as the current page. For a history of three
                // pages, index 2 is used.
                JSONObject latestPPT = (JSONObject) arr.get(arr.length() - 1);
                // Builds a message in the same shape as a live page_change event: action, time and
                // value. Keys are renamed on the way: docId becomes docid, docName becomes
                // fileName, pageNum becomes page and docTotalPage becomes totalPage. This lets
                // changeDocModeType replay it through changePage like a live event.
                jsonObject = new JSONObject();
                jsonObject.put("action", "page_change");
                jsonObject.put("time", latestPPT.getInt("time"));
                JSONObject value = new JSONObject();
                value.put("docid", latestPPT.getString("docId"));
                value.put("fileName", latestPPT.getString("docName"));
                value.put("height", latestPPT.getInt("height"));
                value.put("mode", latestPPT.getInt("mode"));
                value.put("page", latestPPT.getInt("pageNum"));
                value.put("pageTitle", latestPPT.getString("pageTitle"));
                String totalPage = latestPPT.getString("docTotalPage");
                // docTotalPage arrives as a string. An empty string gives 0, and "12" gives 12.
                // Non-numeric text throws NumberFormatException, which is caught and logged below.
                value.put("totalPage", TextUtils.isEmpty(totalPage) ? 0 : Integer.parseInt(totalPage));
                value.put("url", latestPPT.getString("url"));
                value.put("useSDK", latestPPT.getBoolean("useSDK"));
                value.put("width", latestPPT.getInt("width"));
                jsonObject.put("value", value);
            }
        } catch (Exception e) {
            ELog.e(TAG, String.format("setHistoryDocChangeInfo:%s", e.toString()));
        }
        // An empty array leaves jsonObject null, so the previous lastPageAction is kept.
        if (jsonObject != null) {
            lastPageAction = jsonObject.toString();
        }
    }

    /**
     * Unlike changeDocModeType, this only records the mode and never replays the saved page.
     */
    public void setDocModeType(final DWLive.DocModeType docModeType) {
        this.docModeType = docModeType;
    }

    /**
     * 接收切流消息
     */
    public void registSwitchSourceListener(final DWLiveListener listener, Socket socket) {
        // If the listener or socket is null, nothing is registered and the event is ignored for
        // this socket.
        if (listener != null && socket != null) {
            socket.on(SOCKET_SWITCH_SOURCE, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // The payload is cast straight to String. A payload of any other type throws
                    // ClassCastException inside the handler.
                    listener.onSwitchSource((String) args[0]);
                }
            });
        }
    }

    /**
     * 接收解禁消息
     */
    public void registUnbanStreamListener(final DWLiveListener listener, Socket socket) {
        if (listener != null && socket != null) {
            socket.on(SOCKET_UNBAN_STREAM, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // The ban flag on the shared RoomInfo is cleared before the listener runs, so
                    // the listener already sees the room as unbanned.
                    RoomInfo roomInfo = DWLive.getInstance().getRoomInfo();
                    if (roomInfo != null) {
                        roomInfo.setIsBan(0);
                    }
                    listener.onUnbanStream();
                }
            });
        }
    }

    /**
     * 接收禁播消息
     */
    public void registBanStreamListener(final DWLiveListener listener, Socket socket) {
        if (listener != null && socket != null) {
            socket.on(SOCKET_BAN_STREAM, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    try {
                        // isBan is set to 1 before the payload is parsed. If "reason" is missing,
                        // the flag stays set, onBanStream is not called, and the JSONException is
                        // only logged.
                        RoomInfo roomInfo = DWLive.getInstance().getRoomInfo();
                        if (roomInfo != null) {
                            roomInfo.setIsBan(1);
                        }
                        JSONObject jsonObject = new JSONObject(args[0].toString());
                        String banReason =  jsonObject.getString("reason");
                        listener.onBanStream(banReason);
                    } catch (Exception e) {
                        ELog.e(TAG, String.format("onBanStreamListener:%s", e.toString()));
                    }
                }
            });
        }
    }

    /**
     * 接收被踢消息
     */
    public void registKickOutListener(final DWLive live, final DWLiveListener listener, Socket socket) {
        if (live != null && listener != null && socket != null) {
            socket.on(SOCKET_KICK_OUT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    try {
                        // kick_out_type is read as a string and parsed to int. live.stop() runs
                        // before onKickOut, so the listener is told only after playback has
                        // stopped. A missing or non-numeric type skips both steps.
                        JSONObject jsonObject = new JSONObject(args[0].toString());
                        String type = jsonObject.getString("kick_out_type");
                        live.stop();
                        listener.onKickOut(Integer.parseInt(type));
                    } catch (Exception e) {
                        ELog.e(TAG, String.format("onKickOutListener:%s", e.toString()));
                    }
                }
            });
        }
    }

    /**
     * 接收系统公告消息
     */
    public void registNotificationListener(final DWLiveListener listener, Socket socket) {
        if (listener != null && socket != null) {
            socket.on(SOCKET_NOTIFICATION, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // As with switch_source, the payload must be a String or the cast throws.
                    listener.onNotification((String) args[0]);
                }
            });
        }
    }

    /**
     * 清空已记录的视频主位置状态
     */
    public void setVideoMainNULL(){
        // After this call, the next room_setting with layout_video_main fires onSwitchVideoDoc
        // even if its value equals the one seen before.
        videoMain = null;
    }

    /**
     * 接收房间设置消息
     */
    public void registRoomSettingListener(final RtcClient rtcClient, final DWLiveListener listener, Socket socket) {
        // All three arguments are required. The RTC client is needed because this handler also
        // updates the permission to speak.
        if (rtcClient != null && listener != null && socket != null) {
            socket.on(SOCKET_ROOM_SETTING, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    try {
                        // Each optional field below is copied only when present. Absent fields
                        // keep whatever default SettingInfo has, and the listener gets the object
                        // on every room_setting event.
                        JSONObject jsonObject = new JSONObject(args[0].toString());
                        SettingInfo settingInfo = new SettingInfo();
                        if(jsonObject.has("source_type")){
                            settingInfo.setSource_type(jsonObject.getString("source_type"));
                        }
                        if(jsonObject.has("allow_chat")){
                            settingInfo.setAllow_chat(jsonObject.getBoolean("allow_chat"));
                        }
                        if(jsonObject.has("allow_question")){
                            settingInfo.setAllow_question(jsonObject.getBoolean("allow_question"));
                        }
                        if(jsonObject.has("room_base_user_count")){
                            settingInfo.setRoom_base_user_count(jsonObject.getString("room_base_user_count"));
                        }
                        if (listener != null) { listener.onRoomSettingInfo(settingInfo); }
                        // When is_ban is true, the ban goes through DWLive.notifyBanStream with
                        // ban_reason. If ban_reason is missing, a JSONException is thrown and the
                        // rest of this handler is skipped.
                        if(jsonObject.has("is_ban") && jsonObject.getBoolean("is_ban")){
                            String ban_reason = jsonObject.getString("ban_reason");
                            DWLive.getInstance().notifyBanStream(ban_reason);
                        }
                        // Without allow_speak_interaction, both the focus handling and the RTC
                        // handling are skipped, even when layout_video_main is present.
                        if(!jsonObject.has("allow_speak_interaction")){
                            return;
                        }
                        // When the server states the focus directly, the value is compared
                        // case-insensitively with "true". The listener is called only on the first
                        // value or on a change. For example, if videoMain is true, then "TRUE"
                        // makes no call, while "false" stores false and calls once.
                        if (jsonObject.has("layout_video_main")) { //c端确定视频焦点
                            boolean layout_video_main = jsonObject.getString("layout_video_main").toLowerCase().equalsIgnoreCase("true");
                            if (videoMain == null) {
                                videoMain = layout_video_main;
                                listener.onSwitchVideoDoc(videoMain);
                            } else if (layout_video_main != videoMain) {
                                videoMain = layout_video_main;
                                listener.onSwitchVideoDoc(videoMain);
                            }
                        } else if (DWLive.getInstance().getTemplateInfo() != null) { //c端兼容视频焦点逻辑
                            String layoutType = DWLive.getInstance().getTemplateInfo().getType();
                            // Maps template type codes to layout names. Any unknown code becomes
                            // an empty name, which the next switch handles in its default branch.
                            switch (layoutType) {
                                case "1":
                                    layoutType = "video-full";
                                    break;
                                case "2":
                                    layoutType = "video-bullet";
                                    break;
                                case "3":
                                    layoutType = "image-bullet";
                                    break;
                                case "4":
                                    layoutType = "video-main";
                                    break;
                                case "5":
                                    layoutType = "image-main";
                                    break;
                                case "6":
                                    layoutType = "image-full";
                                    break;
                                default:
                                    layoutType = "";
                            }

                            // Only video-main and image-main put the document first (false). Every
                            // other layout, including an empty or unknown one, puts the video
                            // first (true). For example, type "4" gives video-main, so false, and
                            // type "7" gives "", so true.
                            switch (layoutType) {
                                case "video-full":
                                case "video-bullet":
                                case "image-full":
                                    videoMain = true;
                                    break;
                                case "video-main":
                                case "image-main":
                                    videoMain = false;
                                    break;
                                case "image-bullet":
                                    videoMain = true;
                                    break;
                                default:
                                    videoMain = true;
                                    break;
                            }
                            listener.onSwitchVideoDoc(videoMain);
                        }

                        // getBoolean also accepts the text "true" or "false". Any other value
                        // throws JSONException, which is caught below.
                        boolean allow_speak_interaction = jsonObject.getBoolean("allow_speak_interaction");
                        // When the room setting allows speaking, the client's own RTC permission
                        // is turned on directly.
                        if (allow_speak_interaction) { //房间设置开启连麦权限
                            rtcClient.updateAllowSpeakStatus(allow_speak_interaction);
                        } else {
                            // When speaking is off for the client's own RTC, a third-party object
                            // can still grant it. Its provider "agora" selects RtcClient.AGORA and
                            // any other provider selects RtcClient.SELF. Its status counts as true
                            // only when its text equals "true".
                            if (jsonObject.has("allow_speak_third_party")) { //第三方对接rtc的状态字段在此
                                JSONObject thirdPartyJson = jsonObject.getJSONObject("allow_speak_third_party");
                                int provider;
                                if ("agora".equals(thirdPartyJson.getString("provider"))) {
                                    provider = RtcClient.AGORA;
                                } else {
                                    provider = RtcClient.SELF;
                                }
                                boolean status = "true".equals(thirdPartyJson.getString("status"));
                                rtcClient.updateAllowSpeakStatus(status, provider);
                            } else {
                                rtcClient.updateAllowSpeakStatus(allow_speak_interaction); //其余情况状态均传入false
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getLocalizedMessage());
                    }

                }
            });
        }
    }

    /**
     * 接收切页消息
     */
    public void registPageChangeListener(Context context,
                                         Socket socket,
                                         final DWLiveListener liveListener,
                                         final TemplateInfo templateInfo,
                                         final DocView docView,
                                         final boolean secure) {
        // With pdfView "0", the handler is never registered, so onPageChange is not delivered to
        // liveListener either. The animation handler instead checks this flag on each event.
        if (socket != null && templateInfo != null && docView != null) {
            if ("0".equals(templateInfo.getPdfView())) {
                return;
            }
            // The web view is fetched once, at registration. A view replaced later is not seen by
            // this handler.
            final DocWebView webView = docView.getWebView();
            socket.on(SOCKET_PAGE_CHANGE, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    try {
                        String result = args[0].toString();
                        final JSONObject object = new JSONObject(result);
                        ELog.i(TAG, "onPageChangeListener........:" + result);
                        // The raw message is saved on the web view before the "value" object is
                        // parsed.
                        webView.saveOriginalPagAction(object.toString());
                        // PageInfo is built from the "value" object with the secure flag. Its
                        // document id, file name, page index and total page feed the listener
                        // below.
                        PageInfo pageInfo = new PageInfo(object.getJSONObject("value"), secure);
                        JSONObject pptInfo = object.getJSONObject("value");
                        // Width and height stay 0 when the message lacks them. They are passed to
                        // the listener as they are.
                        int width=0,height=0;
                        if(pptInfo.has("width")){
                            width = pptInfo.getInt("width");
                        }
                        if(pptInfo.has("height")){
                            height = pptInfo.getInt("height");
                        }
                        // The view update is delayed: 1300 ms when the room's delay time is 0 and
                        // 3000 ms otherwise. The listener below is called at once, so it learns of
                        // the page before the view shows it. lastPageAction is updated even
                        // outside NORMAL_MODE, so a later mode switch can replay the page.
                        webView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (docModeType == DWLive.DocModeType.NORMAL_MODE) {
                                    ELog.i(TAG, "receive change page action：" + object.toString());
                                    webView.changePage(object.toString());
                                }
                                lastPageAction = object.toString();
                            }
                        }, DWLive.getInstance().getRoomInfo().getDelayTime() == 0 ? 1300 : 3000);
                        // A null liveListener is allowed here; the view is still updated on its
                        // delay.
                        if (liveListener != null) {
                            liveListener.onPageChange(pageInfo.getDocId(),
                                    pageInfo.getFileName(),
                                    width,
                                    height,
                                    pageInfo.getPageIndex(),
                                    pageInfo.getTotalPage());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "registPageChangeListener" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * 接收翻页动画消息
     */
    public void registPageAnimationListener(Socket socket, final TemplateInfo info, final DocView docView) {
        // A missing web view means nothing is registered, because every animation is applied
        // through it.
        if (socket != null && info != null && docView != null) {
            final DocWebView webView = docView.getWebView();
            if (webView == null) {
                return;
            }
            socket.on(SOCKET_ANIMATION_CHANGE, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // pdfView is checked on each event, so animations are ignored while the
                    // template hides the document.
                    if ("0".equals(info.getPdfView())) {
                        return;
                    }
                    if (args[0] == null) {
                        return;
                    }
                    final JSONObject jsonObject;
                    try {
                        String message = args[0].toString();
                        JSONObject object = new JSONObject(message);
                        // Only the inner "value" object is passed on. A message without it is
                        // logged and dropped.
                        jsonObject = object.getJSONObject("value");
                    } catch (JSONException e) {
                        ELog.e(TAG, String.format("onPageAnimationListener:%s", e.toString()));
                        return;
                    }

                    // This uses the same delay rule as page changes, so an animation lands after
                    // the page it belongs to has been drawn.
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (docModeType == DWLive.DocModeType.NORMAL_MODE) {
                                docView.animationChange(jsonObject.toString());
                            }
                            // The animation is stored in javascript: form. A later switch to
                            // NORMAL_MODE replays it through animationChange.
                            lastPageAction = "javascript:animationChange(" + jsonObject.toString() + ")";
                        }
                    }, DWLive.getInstance().getRoomInfo().getDelayTime() == 0 ? 1300 : 3000);
                }
            });
        }
    }

    /**
     * 接收广播消息
     */
    public void registBroadcastMsgListener(Socket socket, final DWLiveListener listener) {
        // Only a null socket stops registration. With a null listener the handler is still added,
        // but it delivers nothing.
        if (socket == null) { return; }
        socket.on(SOCKET_BROADCAST_MSG, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // A null or empty payload is dropped before any parsing.
                if (args[0] == null || args[0].toString().isEmpty()) {
                    return;
                }
                JSONObject jsonObject = null;
                BroadCastMsg broadCastMsg = null;
                String content = null;
                try {
                    // "value" holds JSON text, not an object, so it is parsed a second time to
                    // reach content and the fields of the message.
                    String valueString = new JSONObject(args[0].toString()).getString("value");
                    jsonObject = new JSONObject(valueString);
                    content = jsonObject.getString("content");
                    broadCastMsg = new BroadCastMsg(jsonObject);
                } catch (JSONException e) {
                    ELog.e(TAG, String.format("onBroadcastMsgListener:%s", e.toString()));
                }
                // Both listener overloads run in order for one broadcast: the plain text first,
                // then the parsed BroadCastMsg.
                if (listener != null && jsonObject != null) {
                    listener.onBroadcastMsg(content);
                    listener.onBroadcastMsg(broadCastMsg);
                }
            }
        });
    }

    /**
     * 接收广播操作消息
     */
    public void registBroadcastMsgActionListener(Socket socket, final DWLiveListener listener) {
        if (socket == null) { return; }
        socket.on(SOCKET_BROADCAST_ACTION, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (args[0] == null || args[0].toString().isEmpty()) { return; }
                try {
                    // The whole payload, not an inner "value", is passed to BroadCastAction.
                    JSONObject jsonObject = new JSONObject(args[0].toString());
                    BroadCastAction broadCastAction = new BroadCastAction(jsonObject);
                    if (listener != null) {
                        listener.onBroadcastMsgAction(broadCastAction);
                    }
                } catch (JSONException e) {
                    ELog.e(TAG, "registBroadcastMsgActionListener:" + e.toString());
                }
            }
        });
    }

    /**
     * 接收消息
     */
    public void registInformationListener(final DWLiveListener listener, Socket socket) {
        if (listener != null && socket != null) {
            socket.on(SOCKET_INFORMATION, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // The payload is turned into text and passed on with no parsing.
                    listener.onInformation(args[0].toString());
                }
            });
        }
    }

    /**
     * 直播间人数监听
     */
    public void registRoomUserCountListener(final DWLiveListener listener, Socket socket) {
        if (listener != null && socket != null) {
            socket.on(SOCKET_ROOM_USER_COUNT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    try {
                        // A null payload reports 0 users. Otherwise the text is parsed, so "42"
                        // reports 42. Non-numeric text throws NumberFormatException, which is
                        // caught and logged with nothing reported.
                        if (args[0] == null) {
                            listener.onUserCountMessage(0);
                        } else {
                            int curPeopleNumber = Integer.parseInt(args[0].toString());
                            listener.onUserCountMessage(curPeopleNumber);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * 监听房间老师数
     */
    public void registerRoomTeacherCountListener(final DWLiveListener listener, Socket socket) {
        if (listener != null && socket != null) {
            socket.on(SOCKET_ROOM_TEACHER_COUNT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    try {
                        // A null payload reports null, while a message without "teachers" reports
                        // an empty list. Callers can tell the two cases apart.
                        if (args[0] == null) {
                            listener.onOnlineTeachers(null);
                        } else {
                            String result = args[0].toString();
                            JSONObject json = new JSONObject(result);
                            List<TeacherInfo> teachers = new LinkedList<>();
                            if (json.has("teachers")) {
                                JSONArray array = json.getJSONArray("teachers");
                                // Each teacher needs id, name and role. One missing key aborts the
                                // whole list, so no callback runs for that event.
                                for (int i = 0; i < array.length(); i ++) {
                                    TeacherInfo teacherInfo = new TeacherInfo();
                                    JSONObject object = array.getJSONObject(i);
                                    teacherInfo.setId(object.getString("id"));
                                    teacherInfo.setName(object.getString("name"));
                                    teacherInfo.setRole(object.getString("role"));
                                    teachers.add(teacherInfo);
                                }
                            }
                            listener.onOnlineTeachers(teachers);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * 发送直播间人数消息
     */
    public void sendRoomUserCount(Socket socket) {
        // Emits the event name with no payload, and only while connected. The count comes back
        // through the handler that registRoomUserCountListener added under the same name.
        if (socket != null && socket.connected()) {
            socket.emit(SOCKET_ROOM_USER_COUNT);
        }
    }

    /**
     * 发送直播间老师数消息
     */
    public void sendRoomTeacherCount(Socket socket) {
        // Same request pattern as sendRoomUserCount. The reply is handled by
        // registerRoomTeacherCountListener.
        if (socket != null && socket.connected()) {
            socket.emit(SOCKET_ROOM_TEACHER_COUNT);
        }
    }

    /**
     * 监听用户进入直播间提醒
     */
    public void registUserInRedminListener(final DWLiveListener listener, Socket socket) {
        // Unlike the methods above, this method does not check the socket for null before calling
        // on.
        socket.on(SOCKET_IN_REMIND, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                UserRedminAction action = null;
                try{
                    JSONObject json = new JSONObject(args[0].toString());
                    // Parsing is shared with the leave reminder. The type is set only after
                    // parsing succeeds, so one parser serves both events.
                    action = parseUserRedminAction(json);
                }catch (Exception e){
                    e.printStackTrace();
                    ELog.e(TAG, String.format("onKickOutListener:%s", e.toString()));
                }
                if (listener != null && action != null) {
                    action.setType(UserRedminAction.ActionType.HDUSER_IN_REMIND);
                    listener.HDUserRemindWithAction(action);
                }
            }
        });
    }

    /**
     * 监听用户退出直播间提醒
     */
    public void registUserOutRedminListener(final DWLiveListener listener, Socket socket) {
        // Same flow as the join reminder, except for the action type set before delivery.
        socket.on(SOCKET_OUT_REMIND, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                UserRedminAction action = null;
                try{
                    JSONObject json = new JSONObject(args[0].toString());
                    action = parseUserRedminAction(json);
                }catch (Exception e){
                    ELog.e(TAG, String.format("onKickOutListener:%s", e.toString()));
                }
                if (listener != null && action != null) {
                    // HDUSER_OUT_REMIND tells the shared HDUserRemindWithAction callback which of
                    // the two events arrived.
                    action.setType(UserRedminAction.ActionType.HDUSER_OUT_REMIND);
                    listener.HDUserRemindWithAction(action);
                }
            }
        });
    }

    /**
     * 监听禁言消息
     */
    public void registBanBradcastRedminListener(final DWLiveListener listener, Socket socket){
        // Each field is copied only when present. Payloads without a field leave it at the
        // BanChatBroadcast default.
        socket.on(SOCKET_BAN_CHAT_BROADCAST, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                BanChatBroadcast action = null;
                try {
                    JSONObject json = new JSONObject(args[0].toString());
                    // The object exists before any field is read, so a failure on a later field
                    // still delivers it with the fields read before the failure.
                    action = new BanChatBroadcast();
                    if(json.has("userId")){
                        action.setUserId(json.getString("userId"));
                    }
                    if(json.has("userName")){
                        action.setUserName(json.getString("userName"));
                    }
                    if(json.has("userRole")){
                        action.setUserRole(json.getString("userRole"));
                    }
                    if(json.has("userAvatar")){
                        action.setUserAvatar(json.getString("userAvatar"));
                    }
                    if(json.has("groupId")){
                        action.setGroupId(json.getString("groupId"));
                    }
                } catch (Exception e) {
                    ELog.e(TAG, String.format("onKickOutListener:%s", e.toString()));
                }

                if (listener != null && action != null) {
                    listener.HDBanChatBroadcastWithData(action);
                }
            }
        });
    }

    /**
     * Every key is optional, and absent keys leave the UserRedminAction default. clientType must
     * be an array of ints: for [1,3] the list [1, 3] is stored, while a non-int element throws
     * JSONException to the caller, which logs it and drops the reminder.
     */
    private UserRedminAction parseUserRedminAction(JSONObject json) throws JSONException {
        UserRedminAction action = new UserRedminAction();
        if(json.has("userId")){
            action.setUserId(json.getString("userId"));
        }
        if(json.has("userName")){
            action.setUserName(json.getString("userName"));
        }
        if(json.has("userRole")){
            action.setUserRole(json.getString("userRole"));
        }
        if(json.has("userAvatar")){
            action.setUserAvatar(json.getString("userAvatar"));
        }
        if(json.has("groupId")){
            action.setGroupId(json.getString("groupId"));
        }
        if(json.has("clientType")){
            List<Integer> clientType = new ArrayList<>();
            JSONArray jsonArray = json.getJSONArray("clientType");
            for(int i = 0;i < jsonArray.length();i++){
                clientType.add(jsonArray.getInt(i));
            }
            action.setClientType(clientType);
        }
        if(json.has("prefixContent")){
            action.setPrefixContent(json.getString("prefixContent"));
        }
        if(json.has("suffixContent")){
            action.setSuffixContent(json.getString("suffixContent"));
        }
        return action;
    }
}
