/*
 * Live viewing screen that registers a listener, the doc view and a DWLivePlayer with the DWLive
 * singleton in onCreate, then starts playback only once the TextureView's surface exists. Listener
 * callbacks either update the status line, append a line to the message area through show, or only
 * go to logcat through log; every text change made from a callback is posted with runOnUiThread.
 * The marquee text comes from the starting intent's "marquee" extra. onDestroy stops and tears
 * down the SDK before releasing the Surface handed to it.
 */
package com.bokecc.dwlivedemo.activity;

import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.widget.TextView;

import com.bokecc.dwlivedemo.R;
import com.bokecc.dwlivedemo.base.BaseActivity;
import com.bokecc.sdk.mobile.live.DWLive;
import com.bokecc.sdk.mobile.live.DWLiveListener;
import com.bokecc.sdk.mobile.live.DWLivePlayer;
import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.pojo.Answer;
import com.bokecc.sdk.mobile.live.pojo.BanChatBroadcast;
import com.bokecc.sdk.mobile.live.pojo.BroadCastAction;
import com.bokecc.sdk.mobile.live.pojo.BroadCastMsg;
import com.bokecc.sdk.mobile.live.pojo.ChatMessage;
import com.bokecc.sdk.mobile.live.pojo.Marquee;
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
import com.bokecc.sdk.mobile.live.widget.DocView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 直播观看界面：视频画面、文档和一个显示直播状态、聊天、广播与错误的文本区
 */
public class LivePlayActivity extends BaseActivity implements TextureView.SurfaceTextureListener {

    private static final String TAG = "LivePlayActivity";

    private TextureView videoView;
    private DocView docView;
    private TextView statusView;
    private TextView messagesView;
    /**
     * Taken from the DWLive singleton when the activity is built; the same object is configured in
     * onCreate and later started, stopped and destroyed.
     */
    private DWLive dwLive = DWLive.getInstance();
    private DWLivePlayer player;
    /**
     * Created from the texture in onSurfaceTextureAvailable and released in onDestroy; stays null
     * if the texture never became available.
     */
    private Surface surface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_play);
        videoView = (TextureView) findViewById(R.id.live_video);
        docView = (DocView) findViewById(R.id.live_doc);
        statusView = (TextView) findViewById(R.id.live_status);
        messagesView = (TextView) findViewById(R.id.live_messages);

        // 登录页传来的跑马灯设置
        Marquee marquee = (Marquee) getIntent().getSerializableExtra("marquee");
        TextView marqueeView = (TextView) findViewById(R.id.live_marquee);
        // Both the marquee and its text are checked before the content is read; otherwise the
        // placeholder string is shown.
        if (marquee != null && marquee.getText() != null) {
            marqueeView.setText(getString(R.string.live_marquee, marquee.getText().getContent()));
        } else {
            marqueeView.setText(R.string.live_no_marquee);
        }

        // The player is handed to DWLive below; its prepared listener only reports the video size,
        // read from the IMediaPlayer passed in.
        player = new DWLivePlayer(this);
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                show("播放器准备完成 " + mp.getVideoWidth() + "x" + mp.getVideoHeight());
            }
        });
        // Registered before the surface listener is set, so by the time start runs from
        // onSurfaceTextureAvailable the SDK already holds the listener, doc view and player.
        dwLive.setDWLivePlayParams(liveListener, this, docView, player);
        // 画面就绪后开始播放
        videoView.setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The Surface is kept in a field because this activity creates it and must release it in
        // onDestroy.
        surface = new Surface(surfaceTexture);
        // Playback starts here and not in onCreate, since start needs a Surface and one exists
        // only once the texture is available.
        dwLive.start(surface);
    }

    /**
     * Size changes are not passed to the SDK or the player.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself after this call, so no
     * release happens here; the Surface wrapping it is released in onDestroy.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    protected void onDestroy() {
        // The SDK is stopped and destroyed before the Surface is released, so the Surface passed
        // to start is still valid while it shuts down.
        dwLive.stop();
        dwLive.onDestroy();
        // Null when onSurfaceTextureAvailable never ran, in which case there is nothing to
        // release.
        if (surface != null) {
            surface.release();
        }
        // The activity's own teardown runs last, after the SDK and Surface are gone.
        super.onDestroy();
    }

    /** 在文本区追加一行（任意线程） */
    private void show(final String line) {
        // Logged on the calling thread at once, while the append to messagesView is posted to the
        // UI thread; lines passed from one thread keep their order.
        Log.i(TAG, line);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messagesView.append(line + "\n");
            }
        });
    }

    /** 其余回调只记录日志 */
    private void log(String line) {
        // Unlike show, nothing reaches the screen, so this needs no UI thread.
        Log.i(TAG, line);
    }

    /**
     * Built by the field initializer, so it already exists when onCreate passes it to
     * setDWLivePlayParams.
     */
    private DWLiveListener liveListener = new DWLiveListener() {
        @Override
        public void onLiveStatus(final DWLive.PlayStatus status) {
            Log.i(TAG, "onLiveStatus " + status);
            // The status text view is touched only inside this posted runnable; status is final so
            // the runnable can read it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusView.setText(getString(R.string.live_status, status.name()));
                }
            });
        }

        @Override
        public void onStreamStart() {
            show("直播开始");
        }

        @Override
        public void onStreamEnd(boolean endNormal) {
            show("直播结束 " + endNormal);
        }

        @Override
        public void isPlayedBack(boolean isPlayedBack) {
            log("isPlayedBack " + isPlayedBack);
        }

        @Override
        public void onInitFinished(int playSource, List<QualityInfo> qualityInfoList) {
            // qualityInfoList must not be null here, since its size is logged directly, unlike the
            // null check in onOnlineTeachers.
            log("onInitFinished sources=" + playSource + " qualities=" + qualityInfoList.size());
        }

        @Override
        public void onException(DWLiveException exception) {
            // Errors from the SDK go to the screen with their error code and localized message.
            show("错误 " + exception.getErrorCode() + " " + exception.getLocalizedMessage());
        }

        @Override
        public void onLivePlayedTime(int playedTime) {
            log("onLivePlayedTime " + playedTime);
        }

        @Override
        public void onLivePlayedTimeException(Exception exception) {
            show("错误 " + exception.getLocalizedMessage());
        }

        @Override
        public void onSwitchSource(String switchInfo) {
            log("onSwitchSource " + switchInfo);
        }

        @Override
        public void onBanStream(String reason) {
            // Stream bans and unbans are shown on screen, while chat bans below are only logged.
            show("直播被禁 " + reason);
        }

        @Override
        public void onUnbanStream() {
            show("直播解禁");
        }

        @Override
        public void onHistoryChatMessage(ArrayList<ChatMessage> chatLogs) {
            // Each history message becomes its own line through show, in the list's order, using
            // the same user：message format as live public chat.
            for (ChatMessage msg : chatLogs) {
                show(msg.getUserName() + "：" + msg.getMessage());
            }
        }

        @Override
        public void onHistoryBroadcastMsg(ArrayList<BroadCastMsg> msgs) {
            // History broadcasts use the same 广播： prefix as live BroadCastMsg broadcasts.
            for (BroadCastMsg msg : msgs) {
                show("广播：" + msg.getContent());
            }
        }

        @Override
        public void onHistoryQuestionAnswer(List<Question> questions, List<Answer> answers) {
            // Only the two list sizes are logged; neither list is shown.
            log("onHistoryQuestionAnswer " + questions.size() + " " + answers.size());
        }

        @Override
        public void onPageChange(String docId, String docName, int width, int height, int pageIndex, int totalPage) {
            // pageIndex is printed plus one, so pageIndex 0 with totalPage 12 logs 1/12.
            log("onPageChange " + docName + " " + (pageIndex + 1) + "/" + totalPage);
        }

        @Override
        public void onSwitchVideoDoc(boolean isVideoMain) {
            log("onSwitchVideoDoc " + isVideoMain);
        }

        @Override
        public void onPublicChatMessage(ChatMessage msg) {
            show(msg.getUserName() + "：" + msg.getMessage());
        }

        @Override
        public void onSilenceUserChatMessage(ChatMessage msg) {
            show(msg.getUserName() + "：" + msg.getMessage());
        }

        @Override
        public void onPrivateChat(PrivateChatInfo info) {
            // Private chat is only logged, through the info object's string form.
            log("onPrivateChat " + info);
        }

        @Override
        public void onPrivateChatSelf(PrivateChatInfo info) {
            log("onPrivateChatSelf " + info);
        }

        @Override
        public void onChatMessageStatus(String msgStatusJson) {
            log("onChatMessageStatus " + msgStatusJson);
        }

        @Override
        public void onCustomMessage(String message) {
            log("onCustomMessage " + message);
        }

        @Override
        public void onBanChat(int mode) {
            log("onBanChat " + mode);
        }

        @Override
        public void onUnBanChat(int mode) {
            log("onUnBanChat " + mode);
        }

        @Override
        public void onBanDeleteChat(String viewerId) {
            log("onBanDeleteChat " + viewerId);
        }

        @Override
        public void onQuestion(Question question) {
            log("onQuestion " + question.getContent());
        }

        @Override
        public void onAnswer(Answer answer) {
            log("onAnswer " + answer.getContent());
        }

        @Override
        public void onPublishQuestion(String questionId) {
            log("onPublishQuestion " + questionId);
        }

        @Override
        public void onRollCall(int duration) {
            log("onRollCall " + duration);
        }

        @Override
        public void onVoteStart(int voteCount, int voteType) {
            log("onVoteStart " + voteCount + " " + voteType);
        }

        @Override
        public void onVoteStop() {
            log("onVoteStop");
        }

        @Override
        public void onVoteResult(JSONObject jsonObject) {
            log("onVoteResult " + jsonObject);
        }

        @Override
        public void onStartLottery(String lotteryId) {
            log("onStartLottery " + lotteryId);
        }

        @Override
        public void onStopLottery(String lotteryId) {
            log("onStopLottery " + lotteryId);
        }

        @Override
        public void onLotteryResult(boolean isWin, String lotteryCode, String lotteryId, String winnerName) {
            // Only the win flag and winner name are logged; lotteryCode and lotteryId are not.
            log("onLotteryResult " + isWin + " " + winnerName);
        }

        @Override
        public void onPrizeSend(int type, String viewerId, String viewerName) {
            log("onPrizeSend " + type + " " + viewerName);
        }

        @Override
        public void onQuestionnairePublish(QuestionnaireInfo info) {
            log("onQuestionnairePublish " + info.getTitle());
        }

        @Override
        public void onQuestionnaireStop(String questionnaireId) {
            log("onQuestionnaireStop " + questionnaireId);
        }

        @Override
        public void onExeternalQuestionnairePublish(String title, String externalUrl) {
            log("onExeternalQuestionnairePublish " + title + " " + externalUrl);
        }

        @Override
        public void onQuestionnaireStatis(QuestionnaireStatisInfo info) {
            log("onQuestionnaireStatis " + info.getTitle());
        }

        @Override
        public void onPracticePublish(PracticeInfo info) {
            // A null info logs "null" instead of failing; the other practice callbacks call getId
            // without such a check.
            log("onPracticePublish " + (info == null ? null : info.getId()));
        }

        @Override
        public void onPracticeSubmitResult(PracticeSubmitResultInfo info) {
            log("onPracticeSubmitResult " + info.getId());
        }

        @Override
        public void onPracticStatis(PracticeStatisInfo info) {
            log("onPracticStatis " + info.getId());
        }

        @Override
        public void onPracticRanking(PracticeRankInfo info) {
            log("onPracticRanking");
        }

        @Override
        public void onPracticeStop(String practiceId) {
            log("onPracticeStop " + practiceId);
        }

        @Override
        public void onPracticeClose(String practiceId) {
            log("onPracticeClose " + practiceId);
        }

        @Override
        public void onAnnouncement(boolean isRemove, String announcement) {
            // A removal logs "removed" in place of the announcement text.
            log("onAnnouncement " + (isRemove ? "removed" : announcement));
        }

        @Override
        public void onBroadcastMsg(String msg) {
            // The String overload of onBroadcastMsg is only logged, while the BroadCastMsg
            // overload below appends its content to the screen.
            log("onBroadcastMsg " + msg);
        }

        @Override
        public void onBroadcastMsg(BroadCastMsg msg) {
            show("广播：" + msg.getContent());
        }

        @Override
        public void onBroadcastMsgAction(BroadCastAction action) {
            log("onBroadcastMsgAction " + action);
        }

        @Override
        public void onInformation(String msg) {
            // Information and notification texts are shown with their own prefixes.
            show("提示：" + msg);
        }

        @Override
        public void onNotification(String msg) {
            show("通知：" + msg);
        }

        @Override
        public void onKickOut(int type) {
            // Being kicked out is only shown with its type; the activity stays open and playback
            // is not stopped here.
            show("被踢出 " + type);
        }

        @Override
        public void onRoomSettingInfo(SettingInfo info) {
            log("onRoomSettingInfo");
        }

        @Override
        public void onUserCountMessage(int count) {
            log("onUserCountMessage " + count);
        }

        @Override
        public void onOnlineTeachers(List<TeacherInfo> teachers) {
            // A null teacher list counts as zero.
            log("onOnlineTeachers " + (teachers == null ? 0 : teachers.size()));
        }

        @Override
        public void HDUserRemindWithAction(UserRedminAction action) {
            // These last two callbacks log the object's string form only.
            log("HDUserRemindWithAction " + action);
        }

        @Override
        public void HDBanChatBroadcastWithData(BanChatBroadcast data) {
            log("HDBanChatBroadcastWithData " + data);
        }
    };
}
