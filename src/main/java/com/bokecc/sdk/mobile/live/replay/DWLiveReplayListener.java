package com.bokecc.sdk.mobile.live.replay;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.replay.entity.ReplayLineParams;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayBroadCastMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayChatMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayQAMsg;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Callbacks for the replay path. Unlike the local listener, page changes carry the document URL,
 * size, page and step, and playable lines are reported. Because this is an interface, implementers
 * must still provide the deprecated numberOfReceivedLines alongside
 * numberOfReceivedLinesWithVideoAndAudio, which splits video and audio lines.
 */
public interface DWLiveReplayListener {

    /**
     * 切换文档时返回 page 等文档信息
     *
     * @param docId  文档ID
     * @param docUrl
     * @param width
     * @param height
     * @param page
     * @param step
     */
    public abstract void onPageChange(final String docId, final String docUrl, final int width, final int height, final int page, final int step);

    /**
     * 获取文档信息
     *
     * @param pageInfolist
     */
    public abstract void onPageInfoList(ArrayList<ReplayPageInfo> pageInfolist);

    /**
     * 返回有序的聊天数据
     *
     * @param chatMsgs
     */
    public abstract void onChatMessage(TreeSet<ReplayChatMsg> chatMsgs);

    /**
     * 返回有序的问答数据
     *
     * @param qas
     */
    public abstract void onQuestionAnswer(TreeSet<ReplayQAMsg> qas);

    /**
     * 回放初始化数据下载完成
     */
    public abstract void onInitFinished();

    /**
     * 接收到广播消息
     *
     * @param bclist
     */
    public abstract void onBroadCastMessage(ArrayList<ReplayBroadCastMsg> bclist);

    /**
     * 返回线路数目
     *
     * @param lines
     */
    @Deprecated
    public abstract void numberOfReceivedLines(int lines);

    /**
     * 分别返回 video 及 audio 可切换线路
     *
     * @param video
     * @param audio
     */
    public abstract void numberOfReceivedLinesWithVideoAndAudio(List<ReplayLineParams> video, List<ReplayLineParams> audio);


    /**
     * 回放发生异常
     *
     * @param exception 回放异常
     * @see DWLiveException
     */
    public abstract void onException(DWLiveException exception);

}
