/*
 * Holds the settings of one live room, filled in one of two ways. The JSON constructor reads a
 * whole object at once, while the no-arg constructor plus repeated parse(key, value) calls fills
 * it one key at a time. Both paths share the field initializers, so documentDisplayMode starts at
 * 1 and privateChat at "1" either way. Setters let callers change most values afterwards. Numeric
 * flags are plain ints, and strings are stored as received.
 */
package com.bokecc.sdk.mobile.live.pojo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播间信息
 */

public class RoomInfo {

    private String id;
    private String name;
    private String desc;
    private String playPass;
    private int dvr;
    private int delayTime;
    private int multiQuality;
    /**
     * This initializer applies to both constructors. The JSON constructor also sets the field to 1
     * when the key is absent.
     */
    private int documentDisplayMode = 1;
    private BaseRecordInfo baseRecordInfo;
    private int isBan; //是否封禁直播间
    private int showUserCount; //直播间内人数是否展示
    private int liveCountdown; //直播倒计时，默认 0
    private int openLiveCountdown; //直播间倒计时开关
    private int barrage;
    /**
     * Only the JSON constructor overwrites this. parse has no case for "privateChat", so an
     * instance filled key by key keeps "1".
     */
    private String privateChat = "1"; //私聊开关
    private int openMarquee; //文档跑马灯
    private String liveStartTime; //预计开播时间

    public int getBarrage() {
        return barrage;
    }

    public BaseRecordInfo getBaseRecordInfo() {
        return baseRecordInfo;
    }

    public int getDelayTime() {
        return delayTime;
    }

    public String getDesc() {
        return desc;
    }

    public int getDocumentDisplayMode() {
        return documentDisplayMode;
    }

    public int getDvr() {
        return dvr;
    }

    /**
     * Returns liveStartTime. After either constructor it is "" rather than null unless a value was
     * read.
     */
    public String getEstimateStartTime() {
        return liveStartTime;
    }

    public String getId() {
        return id;
    }

    public int getIsBan() {
        return isBan;
    }

    public int getLiveCountdown() {
        return liveCountdown;
    }

    public int getMultiQuality() {
        return multiQuality;
    }

    public String getName() {
        return name;
    }

    public int getOpenLiveCountdown() {
        return openLiveCountdown;
    }

    public int getOpenMarquee() {
        return openMarquee;
    }

    public String getPlayPass() {
        return playPass;
    }

    public String getPrivateChat() {
        return privateChat;
    }

    public int getShowUserCount() {
        return showUserCount;
    }

    /**
     * Takes one key and its raw value and sets the matching field; unknown keys fall through the
     * switch and change nothing. Every value goes through String.valueOf first, so a number and
     * its text form give the same result: parse("dvr", 1) and parse("dvr", "1") both set dvr to 1.
     * Integer fields then use Integer.valueOf, which throws the unchecked NumberFormatException
     * for text such as "1.0" or "null". That exception is not covered by the declared
     * JSONException.
     */
    public void parse(String key, Object object) throws JSONException {
        switch (key) {
            case "id":
                // String.valueOf turns a null value into the text "null", so the field gets that
                // text rather than null.
                id = String.valueOf(object);
                break;
            case "name":
                name = String.valueOf(object);
                break;
            case "desc":
                desc = String.valueOf(object);
                break;
            case "playPass":
                playPass = String.valueOf(object);
                break;
            case "dvr":
                dvr = Integer.valueOf(String.valueOf(object));
                break;
            case "delayTime":
                delayTime = Integer.valueOf(String.valueOf(object));
                break;
            case "multiQuality":
                multiQuality = Integer.valueOf(String.valueOf(object));
                break;
            case "documentDisplayMode":
                documentDisplayMode = Integer.valueOf(String.valueOf(object));
                break;
            case "isBan":
                isBan = Integer.valueOf(String.valueOf(object));
                break;
            case "showUserCount":
                showUserCount = Integer.valueOf(String.valueOf(object));
                break;
            case "liveCountdown":
                liveCountdown = Integer.valueOf(String.valueOf(object));
                break;
            case "barrage":
                barrage = Integer.valueOf(String.valueOf(object));
                break;
            case "openMarquee":
                openMarquee = Integer.valueOf(String.valueOf(object));
                break;
            case "openLiveCountdown":
                openLiveCountdown = Integer.valueOf(String.valueOf(object));
                break;
            case "liveStartTime":
                liveStartTime = String.valueOf(object);
                break;
            case "baseRecordInfo":
                // The value is rendered to text and parsed again, so both a JSONObject and its
                // JSON string form are accepted. Malformed text throws JSONException.
                baseRecordInfo = new BaseRecordInfo(new JSONObject(String.valueOf(object)));
                break;
        }
    }

    public void setBarrage(int barrage) {
        this.barrage = barrage;
    }

    public void setBaseRecordInfo(BaseRecordInfo baseRecordInfo) {
        this.baseRecordInfo = baseRecordInfo;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setDvr(int dvr) {
        this.dvr = dvr;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsBan(int isBan) {
        this.isBan = isBan;
    }

    public void setLiveCountdown(int liveCountdown) {
        this.liveCountdown = liveCountdown;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOpenLiveCountdown(int openLiveCountdown) {
        this.openLiveCountdown = openLiveCountdown;
    }

    public void setOpenMarquee(int openMarquee) {
        this.openMarquee = openMarquee;
    }

    public void setPlayPass(String playPass) {
        this.playPass = playPass;
    }

    /**
     * For key-by-key filling through parse(); the defaults match the JSON constructor's.
     */
    public RoomInfo() {
        // Only these two fields differ from Java's zero defaults. documentDisplayMode and
        // privateChat already come from their initializers.
        showUserCount = 1;
        liveStartTime = "";
    }

    /**
     * id, name, desc and playPass are required and throw JSONException when absent. Every other
     * key is optional.
     */
    public RoomInfo(JSONObject json) throws JSONException {
        this.id = json.getString("id");
        this.name = json.getString("name");
        this.desc = json.getString("desc");
        this.playPass = json.getString("playPass");
        // Without the key, dvr keeps its default 0. The same holds for delayTime, barrage,
        // openMarquee and openLiveCountdown, which have no else branch either.
        if (json.has("dvr")) {
            this.dvr = json.getInt("dvr");
        }
        if (json.has("delayTime")) {
            this.delayTime = json.getInt("delayTime");
        }
        if (json.has("multiQuality")) {
            this.multiQuality = json.getInt("multiQuality");
        } else {
            multiQuality = 0;
        }
        if (json.has("documentDisplayMode")) {
            this.documentDisplayMode = json.getInt("documentDisplayMode");
        } else {
            documentDisplayMode = 1;
        }
        if (json.has("isBan")) {
            this.isBan = json.getInt("isBan");
        } else {
            this.isBan = 0;
        }
        // An absent showUserCount means 1, not 0, matching the no-arg constructor.
        if (json.has("showUserCount")) {
            this.showUserCount = json.getInt("showUserCount");
        } else {
            this.showUserCount = 1;
        }
        if (json.has("liveCountdown")) {
            this.liveCountdown = json.getInt("liveCountdown");
        } else {
            this.liveCountdown = 0;
        }
        if (json.has("barrage")) {
            this.barrage = json.getInt("barrage");
        }
        if (json.has("openMarquee")) {
            this.openMarquee = json.getInt("openMarquee");
        }
        if (json.has("openLiveCountdown")) {
            this.openLiveCountdown = json.getInt("openLiveCountdown");
        }
        // An absent start time becomes "", so getEstimateStartTime does not return null after this
        // constructor.
        if (json.has("liveStartTime")) {
            this.liveStartTime = json.getString("liveStartTime");
        } else {
            liveStartTime = "";
        }
        // Left null when absent, so getBaseRecordInfo can return null.
        if (json.has("baseRecordInfo")) {
            baseRecordInfo = new BaseRecordInfo(json.getJSONObject("baseRecordInfo"));
        }
        // When absent, the field initializer's "1" remains.
        if (json.has("privateChat")) {
            privateChat = json.getString("privateChat");
        }
    }
}
