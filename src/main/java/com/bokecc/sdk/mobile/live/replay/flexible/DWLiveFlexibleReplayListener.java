package com.bokecc.sdk.mobile.live.replay.flexible;

import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayChatMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayQAMsg;

import java.util.TreeSet;

/**
 * Callbacks a flexible replay session reports to the app: buffering, playback progress, login
 * result, and the chat and Q&A data of the replay.
 */
public interface DWLiveFlexibleReplayListener {
    /**
     * 缓冲开始
     */
    public void onBufferStart();

    /**
     * 缓存结束
     */
    public void onBufferEnd();

    /**
     * 播放完成
     */
    public void onCompletion();

    /**
     * 播放持续时长返回
     *
     * @param duration 时长
     */
    public void onDuration(long duration);

    /**
     * 准备完成
     */
    public void onPrepared();

    /**
     * 播放时间
     *
     * @param playTime 播放时间
     */
    public void onPlayTime(long playTime);

    /**
     * 回放登录
     *
     * @param roomInfo     room 节点信息
     * @param templateInfo template 节点信息
     */
    void onLogin(RoomInfo roomInfo, TemplateInfo templateInfo);

    /**
     * 登录失败
     * @param msg 失败信息
     */
    void onLoginFailed(String msg);

    /**
     * 播放状态变化
     *
     * @param playability 是否可播放
     */
    void onPlayStatusChange(boolean playability);

    /**
     * 聊天数据
     *
     * @param chatMsgs 聊天数据
     */
    void onChatMessage(TreeSet<ReplayChatMsg> chatMsgs);


    /**
     * 问答数据
     *
     * @param qaMsgs 问答数据
     */
    void onQuestionAnswer(TreeSet<ReplayQAMsg> qaMsgs);

}
