/*
 * Turns server JSON responses and chat payloads into SDK entity objects, throwing
 * DWResponseException or JSONException when the data does not fit. Response parsing starts at one
 * of two gates: checkResult accepts bodies whose "result" is "OK", and checkDatas accepts bodies
 * whose "success" is true and whose payload sits under "datas". The live parsers then read their
 * fields from the object that checkResult returns. Error code 1001 marks an empty body, 1002 a
 * failure reported by the server and 1003 a required field that came back empty. The chat and
 * custom-message parsers skip the gates and throw NullPointerException on empty input; every
 * method is static and no state is kept.
 */
package com.bokecc.sdk.mobile.push.tools;

import android.text.TextUtils;

import com.bokecc.sdk.mobile.push.chat.model.ChatMsg;
import com.bokecc.sdk.mobile.push.chat.model.ChatPrivate;
import com.bokecc.sdk.mobile.push.chat.model.ChatPublic;
import com.bokecc.sdk.mobile.push.chat.model.ChatUser;
import com.bokecc.sdk.mobile.push.entity.BaseInfo;
import com.bokecc.sdk.mobile.push.entity.LiveMessage;
import com.bokecc.sdk.mobile.push.entity.Publisher;
import com.bokecc.sdk.mobile.push.entity.PushLiveInfo;
import com.bokecc.sdk.mobile.push.entity.RoomInfo;
import com.bokecc.sdk.mobile.push.entity.RtmpNode;
import com.bokecc.sdk.mobile.push.exception.DWResponseException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器响应数据解析<br/>
 */
public class ResponseParser {

    /**
     * 判断json中result是否为OK
     * @param json
     * @return 返回正确的json对象
     * @throws DWResponseException 服务端返回的异常
     */
    public static JSONObject checkResult(String json)
            throws DWResponseException, JSONException {
        // Null and empty strings are both rejected here with code 1001, before any JSON parsing
        // happens.
        if (TextUtils.isEmpty(json)) {
            throw new DWResponseException(1001,
                    "json数据为空");
        }
        JSONObject jsonObject = new JSONObject(json);
        // getString throws JSONException when the key is missing, so a body without "result" never
        // reaches the checks below.
        String result = jsonObject.getString("result");
        if (result.equals("OK")) {
            return jsonObject;
        } else if (result.equals("FAIL")) {
            // A FAIL body prefers "reason" as the message, so {"result":"FAIL","reason":"x"}
            // throws DWResponseException(1002, "x"); without reason, errorMsg must be present or a
            // JSONException surfaces instead.
            if (jsonObject.has("reason")) {
                throw new DWResponseException(1002,
                        jsonObject.getString("reason"));
            }
            throw new DWResponseException(1002,
                    jsonObject.getString("errorMsg"));
        } else {
            // Any result other than OK or FAIL is also reported as 1002, with its message taken
            // from errorMsg.
            throw new DWResponseException(1002,
                    jsonObject.getString("errorMsg"));
        }
    }

    /**
     * 判断json中success是否为true
     * @param json
     * @return 返回datas对应的json对象
     * @throws DWResponseException 服务端返回的异常
     */
    public static JSONObject checkDatas(String json)
            throws DWResponseException, JSONException {
        if (TextUtils.isEmpty(json)) {
            throw new DWResponseException(1001,
                    "json数据为空");
        }
        JSONObject jsonObject = new JSONObject(json);
        // The flag is read as text and compared case-insensitively, so "true", "TRUE" and a JSON
        // boolean true all pass.
        String result = jsonObject.getString("success");
        if (result.equalsIgnoreCase("true")) {
            // On success the caller gets only the datas object, and a missing datas key throws
            // JSONException rather than DWResponseException.
            return jsonObject.getJSONObject("datas");
        } else {
            // Failure messages come from "msg", which must be present.
            throw new DWResponseException(1002,
                    jsonObject.getString("msg"));
        }
    }

    /**
     * 判断result是否OK<br/>
     * 判断json如果有"result"："OK" return true
     * 
     * @param json
     * @return result是否为OK
     */
    public static boolean isResultOk(String json) {
        // Never throws: an empty body, malformed JSON or a missing result key all give false.
        if (TextUtils.isEmpty(json)) {
            return false;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(json);
                return "OK".equals(jsonObject.getString("result"));
            } catch (JSONException e) {
                return false;
            }
        }
    }

    /**
     * 解析基础信息<br/>
     *
     * @param json
     *            需要解析的json数据
     * @return BaseInfo
     *         基础信息结果
     * @throws DWResponseException 服务端返回的异常
     * @throws org.json.JSONException JSON解析异常
     */
    public static BaseInfo parseBaseInfo(String json)
            throws DWResponseException, JSONException {
        // Used for its checks: a non-success body throws, while a success body yields a new
        // BaseInfo with nothing from datas copied into it.
        checkDatas(json);
        return new BaseInfo();
    }

    /**
     * 解析自定义消息
     *
     * @param json
     *            需要解析的json数据
     * @return 消息内容
     */
    public static String parseCustomMessage(String json)
            throws JSONException {
        // Empty input throws NullPointerException tagged with the method name, not
        // DWResponseException.
        if (TextUtils.isEmpty(json)) {
            throw new NullPointerException("parseCustomMessage");
        }
        JSONObject jsonObject = new JSONObject(json);
        // Expects {"value":{"message":...}}, and a missing key at either level throws
        // JSONException.
        return jsonObject.getJSONObject("value").getString("message");
    }

    /**
     * 解析直播ID<br/>
     * 
     * @param json
     *            需要解析的json数据
     * @return 直播ID
     * @throws DWResponseException 服务端返回的异常
     * @throws org.json.JSONException JSON解析异常
     */
    public static String parseLiveId(String json)
            throws DWResponseException, JSONException {
        JSONObject jsonObject = checkResult(json);
        JSONObject liveObj = jsonObject.getJSONObject("live");
        if (liveObj == null) {
            throw new DWResponseException(1003,
                    "json数据部分字段没有数据");
        }
        String id = liveObj.getString("id");
        // An id that is present but empty becomes code 1003.
        if (TextUtils.isEmpty(id)) {
            throw new DWResponseException(1003,
                    "json数据部分字段没有数据");
        }
        return id;
    }

    /**
     * 解析直播信息
     * 
     * @param json
     *            需要解析的json数据
     * @return PushLiveInfo
     *         直播信息
     * @throws DWResponseException 服务端返回的异常
     * @throws org.json.JSONException JSON解析异常
     */
    public static PushLiveInfo parsePushLiveInfo(String json)
            throws DWResponseException, JSONException {
        JSONObject jsonObject = checkResult(json);
        JSONObject liveObject = jsonObject.getJSONObject("live");
        // All eight keys read here are required with the right type, or getString, getInt or
        // getBoolean throws JSONException.
        String liveId = liveObject.getString("id");
        String token = liveObject.getString("token");
        int pitId = liveObject.getInt("pitId");
        String publishUrl = liveObject.getString("publishUrl");
        String host = liveObject.getString("hostAddress");
        boolean isMainSpeaker = liveObject.getBoolean("isMainSpeaker");
        boolean hostMode = liveObject.getBoolean("hostMode");
        int liveStatus = liveObject.getInt("status");

        PushLiveInfo liveInfo = new PushLiveInfo();
        liveInfo.setToken(token);
        liveInfo.setPitId(pitId);
        liveInfo.setPublishUrl(publishUrl);
        liveInfo.setHostAddress(host);
        liveInfo.setIsMainSpeaker(isMainSpeaker);
        liveInfo.setLiveId(liveId);
        liveInfo.setHostMode(hostMode);
        liveInfo.setStatus(liveStatus);
        // The id check runs after the object is filled, so an empty id discards the built object
        // and throws 1003.
        if (TextUtils.isEmpty(liveId)) {
            throw new DWResponseException(1003,
                    "json数据部分字段没有数据");
        }
        return liveInfo;
    }

    /**
     * 解析直播消息
     * @param json
     * @return LiveMessage 直播消息对象
     * @throws DWResponseException 响应异常
     * @throws org.json.JSONException JSON解析异常
     */
    public static LiveMessage parseLiveMessage(String json)
            throws DWResponseException, JSONException {
        // Room fields sit at the top level of the OK body, publish data under live, the publisher
        // under user and the primary push host under pusherNode.
        JSONObject jsonObject = checkResult(json);
        String roomname, roomDesc, host, publishUrl;
        int bitrate, openHostMode;
        LiveMessage liveMessage = new LiveMessage();
        RoomInfo roomInfo = new RoomInfo();
        // name, desc, bitrate, openHostMode, live, user and pusherNode are all required top-level
        // keys.
        roomname = jsonObject.getString("name");
        roomDesc = jsonObject.getString("desc");
        bitrate = jsonObject.getInt("bitrate");
        openHostMode = jsonObject.getInt("openHostMode");
        JSONObject liveObj = jsonObject.getJSONObject("live");
        if (liveObj == null) {
            throw new DWResponseException(1003,
                    "json数据部分字段没有数据");
        }
        Publisher publisher = new Publisher();
        JSONObject userObj = jsonObject.getJSONObject("user");
        String userName = userObj.getString("name");
        String userId = userObj.getString("id");
        String sessionId = userObj.getString("sessionId");
        // All three publisher fields must be non-empty, otherwise code 1003 is thrown.
        if (TextUtils.isEmpty(userName) ||
                TextUtils.isEmpty(userId) || TextUtils.isEmpty(sessionId)) {
            throw new DWResponseException(1003,
                    "json数据部分字段没有数据");
        }
        publisher.setName(userName);
        publisher.setId(userId);
        publisher.setSessionId(sessionId);
        // pusherNode.primary becomes the push URL of the LiveMessage and must be non-empty.
        JSONObject pusherNode = jsonObject.getJSONObject("pusherNode");
        host = pusherNode.getString("primary");
        if (TextUtils.isEmpty(host)) {
            throw new DWResponseException(1003,
                    "json数据部分字段没有数据");
        }
        // live must carry both publishUrl and a publishUrls array. An empty array leaves
        // setRtmpNodes uncalled, so the message keeps whatever node list LiveMessage starts with.
        publishUrl = liveObj.getString("publishUrl");
        JSONArray urlArray = liveObj.getJSONArray("publishUrls");
        if (urlArray.length() > 0) {
            ArrayList<RtmpNode> rtmpNodes = new ArrayList<RtmpNode>();
            for (int i = 0; i < urlArray.length(); i++) {
                JSONObject nodeObj = urlArray.getJSONObject(i);
                RtmpNode node = new RtmpNode();
                String app = nodeObj.getString("app");
                String rtmpHost = nodeObj.getString("host");
                String desc = nodeObj.getString("desc");
                String url = nodeObj.getString("publishUrl");
                String token = nodeObj.getString("token");
                String nodeId = nodeObj.getString("nodeId");
                // httpDNSType is the only optional node field and defaults to an empty string,
                // while app, host, desc, publishUrl, token and nodeId are required.
                String httpDNSType = "";
                if (nodeObj.has("httpDNSType")) {
                    httpDNSType = nodeObj.getString("httpDNSType");
                }
                node.setApp(app);
                node.setHost(rtmpHost);
                node.setUrl(url);
                node.setDesc(desc);
                node.setToken(token);
                node.setNodeId(nodeId);
                // The index is the node's position in publishUrls; the spare list below restarts
                // at 0, so index and spare flag together identify a node.
                node.setIndex(i);
                node.setSpare(false);
                node.setHttpDNSType(httpDNSType);
                rtmpNodes.add(node);
            }
            liveMessage.setRtmpNodes(rtmpNodes);
        }

        // A missing sparePublishUrls key yields an empty spare list, while a present but empty
        // array leaves setSpareNode uncalled.
        if (liveObj.has("sparePublishUrls")) {
            JSONArray spareNodeArray = liveObj.getJSONArray("sparePublishUrls");
            ArrayList<RtmpNode> spareRtmpNodes = new ArrayList<RtmpNode>();
            if (spareNodeArray.length() > 0) {
                for (int i = 0; i < spareNodeArray.length(); i++) {
                    JSONObject spareObj = spareNodeArray.getJSONObject(i);
                    RtmpNode node = new RtmpNode();
                    String app = spareObj.getString("app");
                    String rtmpHost = spareObj.getString("host");
                    String desc = spareObj.getString("desc");
                    String url = spareObj.getString("publishUrl");
                    String token = spareObj.getString("token");
                    String nodeId = spareObj.getString("nodeId");
                    String httpDNSType = "";
                    if (spareObj.has("httpDNSType")) {
                        httpDNSType = spareObj.getString("httpDNSType");
                    }
                    node.setApp(app);
                    node.setHost(rtmpHost);
                    node.setUrl(url);
                    node.setDesc(desc);
                    node.setToken(token);
                    node.setNodeId(nodeId);
                    node.setIndex(i);
                    node.setSpare(true);
                    node.setHttpDNSType(httpDNSType);
                    spareRtmpNodes.add(node);
                }
                liveMessage.setSpareNode(spareRtmpNodes);
            }
        } else {
            liveMessage.setSpareNode(new ArrayList<RtmpNode>());
        }

        // Defaults when the keys are absent: module 1 and manuallyRecordMode 0.
        int module = 1;
        if (jsonObject.has("module")) {
            module = jsonObject.getInt("module");
        }
        roomInfo.setModule(module);

        int manuallyRecordMode = 0;
        if (jsonObject.has("manuallyRecordMode")) {
            manuallyRecordMode = jsonObject.getInt("manuallyRecordMode");
        }
        roomInfo.setManuallyRecordMode(manuallyRecordMode);

        // The message is returned only after every check above has passed, and on any exception
        // the partly filled object is dropped.
        liveMessage.setPublishUrl(publishUrl);
        liveMessage.setPublisher(publisher);
        liveMessage.setMaxBitrate(bitrate);
        liveMessage.setLiveRoomName(roomname);
        liveMessage.setLiveRoomDesc(roomDesc);
        liveMessage.setPushUrl(host);
        liveMessage.setOpenHostMode(openHostMode);
        liveMessage.setRoomInfo(roomInfo);
        return liveMessage;
    }

    /**
     * 解析私聊消息
     *
     * @param json
     *            需要解析的json数据
     * @return ChatPrivate
     *         私聊消息
     */
    public static ChatPrivate parseChatPrivate(String json)
            throws JSONException {
        if (TextUtils.isEmpty(json)) {
            throw new NullPointerException("parsePrivateMsg");
        }
        JSONObject jsonObject = new JSONObject(json);
        // fromuserid, fromusername, touserid, msg and time are required; role, avatar and
        // tousername use optString and become empty strings when absent.
        String fromUserId = jsonObject.getString("fromuserid");
        String fromUserName = jsonObject.getString("fromusername");
        String fromUserRole = jsonObject.optString("fromuserrole");
        String fromUserAvatar = jsonObject.optString("fromuseravatar");
        String toUserId = jsonObject.getString("touserid");
        String toUserName = jsonObject.optString("tousername");
        String msg = jsonObject.getString("msg");
        String time = jsonObject.getString("time");
        ChatUser from = new ChatUser();
        from.setUserId(fromUserId);
        from.setUserName(fromUserName);
        from.setUserRole(fromUserRole);
        from.setUserAvatar(fromUserAvatar);
        // The recipient carries only id and name, and its role and avatar are left unset.
        ChatUser to = new ChatUser();
        to.setUserId(toUserId);
        to.setUserName(toUserName);
        ChatMsg chatMsg = new ChatMsg();
        chatMsg.setMsg(msg);
        chatMsg.setTime(time);
        ChatPrivate chatPrivate = new ChatPrivate();
        chatPrivate.setFrom(from);
        chatPrivate.setTo(to);
        chatPrivate.setMsg(chatMsg);
        return chatPrivate;
    }

    /**
     * 解析公共聊天消息
     *
     * @param json
     *            需要解析的json数据
     * @return ChatPublic
     *         公共聊天消息
     */
    public static ChatPublic parseChatPublic(String json)
            throws JSONException {
        if (TextUtils.isEmpty(json)) {
            throw new NullPointerException("parsePublicMsg");
        }
        JSONObject jsonObject = new JSONObject(json);
        // Unlike private chat, all six keys are required here, including userrole and useravatar.
        String userid = jsonObject.getString("userid");
        String username = jsonObject.getString("username");
        String userrole = jsonObject.getString("userrole");
        String useravatar = jsonObject.getString("useravatar");
        String msg = jsonObject.getString("msg");
        String time = jsonObject.getString("time");
        ChatUser from = new ChatUser();
        from.setUserId(userid);
        from.setUserName(username);
        from.setUserRole(userrole);
        from.setUserAvatar(useravatar);
        ChatMsg chatMsg = new ChatMsg();
        chatMsg.setMsg(msg);
        chatMsg.setTime(time);
        ChatPublic chatPublic = new ChatPublic();
        chatPublic.setMsg(chatMsg);
        chatPublic.setFrom(from);
        return chatPublic;
    }


}
