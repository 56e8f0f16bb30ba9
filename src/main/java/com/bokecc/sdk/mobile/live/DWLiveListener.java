/*
 * Callback contract for a live room, grouped by section markers into playback, history, documents,
 * chat, questions, interaction, questionnaires, practice and room events. Every method is
 * abstract, so an implementer must supply all of them, including both onBroadcastMsg overloads.
 * Adding a method here breaks every existing implementation. Several callbacks hand over raw JSON,
 * either an org.json object or a string, and leave the parsing to the implementer.
 */
package com.bokecc.sdk.mobile.live;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.pojo.Answer;
import com.bokecc.sdk.mobile.live.pojo.BanChatBroadcast;
import com.bokecc.sdk.mobile.live.pojo.BroadCastAction;
import com.bokecc.sdk.mobile.live.pojo.BroadCastMsg;
import com.bokecc.sdk.mobile.live.pojo.ChatMessage;
import com.bokecc.sdk.mobile.live.pojo.PracticeInfo;
import com.bokecc.sdk.mobile.live.pojo.PracticeRankInfo;
import com.bokecc.sdk.mobile.live.pojo.PracticeStatisInfo;
import com.bokecc.sdk.mobile.live.pojo.PracticeSubmitResultInfo;
import com.bokecc.sdk.mobile.live.pojo.PrivateChatInfo;
import com.bokecc.sdk.mobile.live.pojo.QualityInfo;
import com.bokecc.sdk.mobile.live.pojo.Question;
import com.bokecc.sdk.mobile.live.pojo.QuestionnaireInfo;
import com.bokecc.sdk.mobile.live.pojo.QuestionnaireStatisInfo;
import com.bokecc.sdk.mobile.live.pojo.SettingInfo;
import com.bokecc.sdk.mobile.live.pojo.TeacherInfo;
import com.bokecc.sdk.mobile.live.pojo.UserRedminAction;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 直播回调。除特别说明外，回调都在socket、线程池或定时器线程上发生，不在主线程。
 */
public interface DWLiveListener {

    /*------------------------------ 播放 ------------------------------*/

    /**
     * 播放状态变化（PLAYING/PREPARING/LOADING）
     */
    void onLiveStatus(DWLive.PlayStatus status);

    /**
     * 直播开始（主线程）
     */
    void onStreamStart();

    /**
     * 直播结束或未开始（主线程）
     *
     * @param endNormal 是否正常结束，直播未开始时为false
     */
    void onStreamEnd(boolean endNormal);

    /**
     * 是否为回看（时移）播放
     */
    void isPlayedBack(boolean isPlayedBack);

    /**
     * 初始化完成（主线程）
     *
     * @param playSource 播放线路数
     * @param qualityInfoList 清晰度列表
     */
    void onInitFinished(int playSource, List<QualityInfo> qualityInfoList);

    /**
     * 异常
     */
    void onException(DWLiveException exception);

    /**
     * 直播已播放时间，单位秒
     */
    void onLivePlayedTime(int playedTime);

    /**
     * 获取直播已播放时间失败
     */
    void onLivePlayedTimeException(Exception exception);

    /**
     * 切换视频源
     */
    void onSwitchSource(String switchInfo);

    /**
     * 直播间被禁播
     */
    void onBanStream(String reason);

    /**
     * 直播间被解禁
     */
    void onUnbanStream();

    /*------------------------------ 历史数据 ------------------------------*/

    void onHistoryChatMessage(ArrayList<ChatMessage> chatLogs);

    /**
     * History for chat and broadcasts arrives as ArrayList, while the question history below uses
     * List.
     */
    void onHistoryBroadcastMsg(ArrayList<BroadCastMsg> msgs);

    /**
     * Questions and answers come as two separate lists rather than as pairs.
     */
    void onHistoryQuestionAnswer(List<Question> questions, List<Answer> answers);

    /*------------------------------ 文档 ------------------------------*/

    /**
     * 翻页
     */
    void onPageChange(String docId, String docName, int width, int height, int pageIndex, int totalPage);

    /**
     * 视频/文档主位置切换
     *
     * @param isVideoMain 视频是否为主位置
     */
    void onSwitchVideoDoc(boolean isVideoMain);

    /*------------------------------ 聊天 ------------------------------*/

    void onPublicChatMessage(ChatMessage msg);

    /**
     * 被禁言用户发送的消息（只回给自己）
     */
    void onSilenceUserChatMessage(ChatMessage msg);

    void onPrivateChat(PrivateChatInfo info);

    /**
     * 自己发出的私聊
     */
    void onPrivateChatSelf(PrivateChatInfo info);

    /**
     * 聊天消息状态（审核）变化
     */
    void onChatMessageStatus(String msgStatusJson);

    /**
     * The custom message is passed as a plain string, with no parsing by this interface.
     */
    void onCustomMessage(String message);

    /**
     * 禁言
     */
    void onBanChat(int mode);

    /**
     * 解除禁言
     */
    void onUnBanChat(int mode);

    /**
     * 删除某用户的聊天记录
     */
    void onBanDeleteChat(String viewerId);

    /*------------------------------ 问答 ------------------------------*/

    void onQuestion(Question question);

    void onAnswer(Answer answer);

    /**
     * 问题被发布
     */
    void onPublishQuestion(String questionId);

    /*------------------------------ 互动 ------------------------------*/

    /**
     * 签到（点名）开始
     *
     * @param duration 签到时长，单位秒
     */
    void onRollCall(int duration);

    void onVoteStart(int voteCount, int voteType);

    void onVoteStop();

    /**
     * The vote result is a raw JSONObject, so the implementer reads the keys directly.
     */
    void onVoteResult(JSONObject jsonObject);

    /**
     * Start, stop and onLotteryResult all carry a lotteryId, which lets an implementer match the
     * events of one lottery.
     */
    void onStartLottery(String lotteryId);

    void onStopLottery(String lotteryId);

    /**
     * 抽奖结果
     *
     * @param isWin       是否自己中奖
     * @param lotteryCode 中奖码，未中奖时为null
     */
    void onLotteryResult(boolean isWin, String lotteryCode, String lotteryId, String winnerName);

    void onPrizeSend(int type, String viewerId, String viewerName);

    /*------------------------------ 问卷 ------------------------------*/

    void onQuestionnairePublish(QuestionnaireInfo info);

    void onQuestionnaireStop(String questionnaireId);

    /**
     * An external questionnaire brings only a title and a URL, not a QuestionnaireInfo.
     */
    void onExeternalQuestionnairePublish(String title, String externalUrl);

    void onQuestionnaireStatis(QuestionnaireStatisInfo info);

    /*------------------------------ 随堂测 ------------------------------*/

    /**
     * 随堂测发布，查询时没有进行中的随堂测则为null
     */
    void onPracticePublish(PracticeInfo info);

    void onPracticeSubmitResult(PracticeSubmitResultInfo info);

    void onPracticStatis(PracticeStatisInfo info);

    void onPracticRanking(PracticeRankInfo info);

    /**
     * Stop and close are separate callbacks, and each carries only the practice id.
     */
    void onPracticeStop(String practiceId);

    void onPracticeClose(String practiceId);

    /*------------------------------ 房间 ------------------------------*/

    void onAnnouncement(boolean isRemove, String announcement);

    /**
     * One overload takes plain text and the other a BroadCastMsg object; an implementer must
     * provide both.
     */
    void onBroadcastMsg(String msg);

    void onBroadcastMsg(BroadCastMsg msg);

    /**
     * Broadcast actions arrive as BroadCastAction, separate from the two message overloads.
     */
    void onBroadcastMsgAction(BroadCastAction action);

    void onInformation(String msg);

    void onNotification(String msg);

    /**
     * 被踢出，此时直播已经停止
     */
    void onKickOut(int type);

    void onRoomSettingInfo(SettingInfo info);

    void onUserCountMessage(int count);

    /**
     * Teachers arrive as a List of TeacherInfo.
     */
    void onOnlineTeachers(List<TeacherInfo> teachers);

    /**
     * 用户进入/退出提醒
     */
    void HDUserRemindWithAction(UserRedminAction action);

    /**
     * 禁言广播
     */
    void HDBanChatBroadcastWithData(BanChatBroadcast data);
}
