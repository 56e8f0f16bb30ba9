package com.bokecc.sdk.mobile.live.replay;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayBroadCastMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayChatMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayQAMsg;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Callbacks for local replay. DWLiveLocalReplay calls them on the main thread from bus events, and
 * only when a listener is set. onInfo may receive null for either argument if it has not arrived
 * yet. onException reports both failure types as PROCESS_FAIL with the task's message.
 */
public interface DWLiveLocalReplayListener {

    /**
     * 返回有序的聊天数据
     *
     * @param chatMsgs
     */
    public void onChatMessage(TreeSet<ReplayChatMsg> chatMsgs);

    /**
     * 返回有序的问答数据
     *
     * @param qaMsgs
     */
    public void onQuestionAnswer(TreeSet<ReplayQAMsg> qaMsgs);

    /**
     * 初始化房间的一些参数信息
     *
     * @param templateInfo 模板信息
     * @param roomInfo     直播间信息
     */
    public void onInfo(TemplateInfo templateInfo, RoomInfo roomInfo);

    /**
     * 切换文档时返回 page 等文档信息
     *
     * @param docId        文档ID
     * @param docName      文档名称
     * @param pageNum      文档当前页码
     * @param docTotalPage 文档总页数
     */
    public void onPageChange(String docId, String docName, int pageNum, int docTotalPage);

    /**
     * 获取文档信息
     *
     * @param pageInfoList
     */
    public void onPageInfoList(ArrayList<ReplayPageInfo> pageInfoList);

    /**
     * 收到广播信息
     *
     * @param bclist
     */
    public void onBroadCastMessage(ArrayList<ReplayBroadCastMsg> bclist);

    /**
     * 回放初始化数据下载完成
     */
    public void onInitFinished();

    /**
     * 回放发生异常
     *
     * @param exception 回放异常
     * @see DWLiveException
     */
    public void onException(DWLiveException exception);

}
