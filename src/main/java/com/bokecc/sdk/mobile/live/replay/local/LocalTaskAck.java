/*
 * Mutable result record for a local task: a type code drawn from the constants below, the id of
 * the task it answers, a message string and three untyped payload slots. Nothing here checks that
 * the type is one of the listed constants or that the payloads match it, so producer and consumer
 * must agree on what data, extra1 and extra2 hold for each type.
 */
package com.bokecc.sdk.mobile.live.replay.local;

public class LocalTaskAck {

    /**
     * Type codes for setType, running from 0x01 to 0x0A with no value repeated.
     */
    public static final int ERROR = 0x01;
    public static final int ON_PARSER_REPLAY_ERROR =0x02;
    public static final int GET_PLAY_URL = 0x03;
    public static final int GET_TEMPLATE_ROOM = 0x04;
    public static final int GET_LIVEINFO = 0x05;
    public static final int GET_BROADCAST = 0x06;
    public static final int GET_CHATMSG = 0x07;
    public static final int GET_QAMSG = 0x08;
    public static final int GET_PAGE = 0x09;
    public static final int GET_DRAW = 0x0A;
    private String msg;
    private Object data;
    private long taskId;

    private Object extra1;

    private Object extra2;

    private int type;





    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getExtra1() {
        return extra1;
    }

    public void setExtra1(Object extra1) {
        this.extra1 = extra1;
    }

    public Object getExtra2() {
        return extra2;
    }

    public void setExtra2(Object extra2) {
        this.extra2 = extra2;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return this.data;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return this.msg;
    }
}
