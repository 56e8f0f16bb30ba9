/*
 * Mutable result of a publisher login. It holds primary and spare RTMP node lists, the publisher,
 * room settings, a bitrate ceiling, the room name and description, two URLs and a host-mode value.
 * Setters store references as given and getters return them, so callers share the same lists.
 */
package com.bokecc.sdk.mobile.push.entity;

import java.util.ArrayList;

/**
 * 推流者登录返回的直播信息
 */
public class LiveMessage {

    /**
     * Starts as an empty list, so getRtmpNodes returns non-null until a setter replaces it;
     * passing null to the setter removes that guarantee.
     */
    private ArrayList<RtmpNode> rtmpNodes = new ArrayList<RtmpNode>();
    /**
     * Has no default and stays null until set, so callers must check it before iterating.
     */
    private ArrayList<RtmpNode> spareNode;
    private Publisher publisher;
    private RoomInfo roomInfo;
    /**
     * Zero until set. Its unit is not fixed here, unlike DWPushConfig.bitrate, which holds bps.
     */
    private int maxBitrate;
    private String liveRoomDesc;
    private String liveRoomName;
    private String pushUrl;
    private String publishUrl;
    /**
     * An int stored as received; no values are interpreted here.
     */
    private int openHostMode;

    public ArrayList<RtmpNode> getRtmpNodes() {
        return rtmpNodes;
    }

    public void setRtmpNodes(ArrayList<RtmpNode> rtmpNodes) {
        this.rtmpNodes = rtmpNodes;
    }

    public ArrayList<RtmpNode> getSpareNode() {
        return spareNode;
    }

    public void setSpareNode(ArrayList<RtmpNode> spareNode) {
        this.spareNode = spareNode;
    }

    public Publisher getPublisher() {
        return publisher;
    }

    public void setPublisher(Publisher publisher) {
        this.publisher = publisher;
    }

    public RoomInfo getRoomInfo() {
        return roomInfo;
    }

    public void setRoomInfo(RoomInfo roomInfo) {
        this.roomInfo = roomInfo;
    }

    public int getMaxBitrate() {
        return maxBitrate;
    }

    public void setMaxBitrate(int maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    public String getLiveRoomDesc() {
        return liveRoomDesc;
    }

    public void setLiveRoomDesc(String liveRoomDesc) {
        this.liveRoomDesc = liveRoomDesc;
    }

    public String getLiveRoomName() {
        return liveRoomName;
    }

    public void setLiveRoomName(String liveRoomName) {
        this.liveRoomName = liveRoomName;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }

    public String getPublishUrl() {
        return publishUrl;
    }

    public void setPublishUrl(String publishUrl) {
        this.publishUrl = publishUrl;
    }

    public int getOpenHostMode() {
        return openHostMode;
    }

    public void setOpenHostMode(int openHostMode) {
        this.openHostMode = openHostMode;
    }

}
