/*
 * Drives playback of a locally stored replay. One eagerly built instance subscribes to the event
 * bus, starts a loading task, and routes the task's acknowledgements to the player, the document
 * drawing layer and a listener. setReplayParams has to come before start, since start hands the
 * stored base path to the task and the acks need the player and listener. Once page data arrives,
 * a repeating timer posts messages that, on the main thread, compare the player position with
 * time-stamped page changes and drawings to update the document view. onDestroy cancels the timer
 * task and the loading task and drops every view, player and listener reference.
 */
package com.bokecc.sdk.mobile.live.replay;

import android.view.Surface;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.Exception.ErrorCode;
import com.bokecc.sdk.mobile.live.eventbus.CCEventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.message.ReplayPlayMsg;
import com.bokecc.sdk.mobile.live.pojo.PageInfo;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.replay.doc.DrawManager;
import com.bokecc.sdk.mobile.live.replay.local.LocalTask;
import com.bokecc.sdk.mobile.live.replay.local.LocalTaskAck;
import com.bokecc.sdk.mobile.live.replay.local.TimerMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayBroadCastMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayChatMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDrawInterface;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayLiveInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageChange;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayQAMsg;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.sdk.mobile.live.util.ThreadPoolManager;
import com.bokecc.sdk.mobile.live.widget.DocImageView;
import com.bokecc.sdk.mobile.live.widget.DocView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

public class DWLiveLocalReplay {
    /**
     * Built when the class loads; the private constructor keeps it the only instance, so all state
     * below is shared by every caller of getInstance.
     */
    private static DWLiveLocalReplay instance = new DWLiveLocalReplay();
    /**
     * Every draw and page-change record from the last GET_PAGE ack, kept whole so pendingDraws can
     * be rebuilt after a backward seek.
     */
    private ArrayList<ReplayDrawInterface> drawList = new ArrayList<ReplayDrawInterface>();
    private DWLiveLocalReplayListener replayListener;
    /**
     * Records not yet applied at the current position; null until the first resetDraws, which only
     * the GET_PAGE branch triggers.
     */
    private ArrayList<ReplayDrawInterface> pendingDraws;
    private ReplayLiveInfo replayLiveInfo;
    private RoomInfo roomInfo; //直播间信息
    private TemplateInfo templateInfo; //模板信息
    private DWReplayPlayer replayPlayer;
    private DocView docView;
    private DocImageView docImageView;
    /**
     * One Timer thread for the object's lifetime; each startPlayTimer replaces only the task
     * scheduled on it.
     */
    private Timer playTimer = new Timer();
    private TimerTask playTimerTask;
    /**
     * Root folder of the local replay files, passed to LocalTask and used to build page image
     * paths.
     */
    private String docBasePath;

    private LocalTask localTask;

    /**
     * Period in milliseconds between timer messages, read only when startPlayTimer schedules, so a
     * change through setDocTimerInterval takes effect from the next GET_PAGE.
     */
    private long docTimerInterval = 1000;

    /**
     * Player position in whole seconds at the previous timer tick, used to detect a backward seek.
     */
    private long lastPosition = 0;
    /**
     * Latest page change already shown; its page number selects which drawings showDocDraw renders
     * on every tick.
     */
    private ReplayDrawInterface currentPageChange = null;

    private DWLiveLocalReplay() {
        if (!CCEventBus.getDefault().isRegistered(this)) {
            CCEventBus.getDefault().register(this);
        }
    }

    /**
     * Clears the image view's drawings and copies the full drawList into a fresh pendingDraws, so
     * the next tick reapplies everything up to the current position.
     */
    private void resetDraws() {
        if (null != docImageView) {
            docImageView.clearDrawInfo();
        }
        this.pendingDraws = new ArrayList<ReplayDrawInterface>(this.drawList);
    }

    private void startPlayTimer() {
        ELog.i("DWLiveLocalReplay", "start play timer");
        // Cancelling the old task first leaves at most one task from this method posting TimerMsg.
        if (null != playTimerTask) {
            playTimerTask.cancel();
        }
        playTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; posting a message lets onTimerRecive touch the views
                // on the main thread instead.
                CCEventBus.getDefault().post(new TimerMsg());
            }
        };
        // Delay 0 fires the first tick at once, then one every docTimerInterval milliseconds.
        this.playTimer.schedule(this.playTimerTask, 0, this.docTimerInterval);
    }

    public static DWLiveLocalReplay getInstance() {
        return instance;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnLocalTaskCallback(final LocalTaskAck ack) {
        // Acks arriving after onDestroy, when localTask is null, are ignored.
        if (null == localTask) {
            return;
        }

        // Only acks whose task id equals the current task's id are handled.
        if (localTask.taskId() != ack.getTaskId()) {
            return;
        }
        //处理消息
        ELog.i("DWLiveLocalReplay", "receive:type:" + ack.getType());
        if (ack.getType() == LocalTaskAck.GET_PLAY_URL) {
            // 使用本地播放地址重新开始播放
            if (replayPlayer != null) {
                // The player is released before the new URL is set, then playback restarts from
                // the local address.
                replayPlayer.release();
                replayPlayer.setPlayUrl((String) ack.getData());
                replayPlayer.startLocal();
            }
        } else if (ack.getType() == LocalTaskAck.GET_TEMPLATE_ROOM) {
            handleTemplateInfo(ack.getData(), ack.getExtra1());
        } else if (ack.getType() == LocalTaskAck.GET_LIVEINFO) {
            replayLiveInfo = (ReplayLiveInfo) ack.getData();
        } else if (ack.getType() == LocalTaskAck.GET_BROADCAST) {
            if (replayListener != null) {
                replayListener.onBroadCastMessage((ArrayList<ReplayBroadCastMsg>) ack.getData());
            }
        } else if (ack.getType() == LocalTaskAck.GET_CHATMSG) {
            if (replayListener != null) {
                replayListener.onChatMessage((TreeSet<ReplayChatMsg>) ack.getData());
            }
        } else if (ack.getType() == LocalTaskAck.GET_QAMSG) {
            if (replayListener != null) {
                replayListener.onQuestionAnswer((TreeSet<ReplayQAMsg>) ack.getData());
            }
        } else if (ack.getType() == LocalTaskAck.GET_PAGE) {
            // The list is replaced rather than appended, so a repeated GET_PAGE does not double
            // the records.
            this.drawList.clear();
            this.drawList.addAll((Collection<? extends ReplayDrawInterface>) ack.getData());

            if (replayListener != null) {
                replayListener.onPageInfoList((ArrayList<ReplayPageInfo>) ack.getExtra1());
            }

            // resetDraws must come after drawList is filled, because it copies drawList into
            // pendingDraws. The timer starts only now, and onTimerRecive returns early while
            // drawList is empty.
            resetDraws();
            startPlayTimer();
        } else if (ack.getType() == LocalTaskAck.GET_DRAW) {
            // Drawing data goes to the shared DrawManager, which the showDocDraw call in
            // onTimerRecive queries by page and position.
            DrawManager.get().addDrawDataLocal((List) ack.getData());
        } else if (ack.getType() == LocalTaskAck.ERROR) {
            if (replayListener != null) {
                // Both error ack types are reported the same way, as PROCESS_FAIL with the ack's
                // message.
                replayListener.onException(new DWLiveException(ErrorCode.PROCESS_FAIL, ack.getMsg()));
            }
        } else if (ack.getType() == LocalTaskAck.ON_PARSER_REPLAY_ERROR) {
            if (replayListener != null) {
                replayListener.onException(new DWLiveException(ErrorCode.PROCESS_FAIL, ack.getMsg()));
            }
        }
    }

    public ReplayLiveInfo getReplayLiveInfo() {
        return replayLiveInfo;
    }

    /**
     * 获取直播间信息
     * @return
     */
    public RoomInfo getRoomInfo() {
        return roomInfo;
    }

    public float getSpeed() {
        if (null != replayPlayer) {
            // Returns the player's getSpeed(1) result, or 0 when no player has been set.
            return replayPlayer.getSpeed(1);
        }
        return 0;
    }

    public TemplateInfo getTemplateInfo() {
        return templateInfo;
    }

    public void handleTemplateInfo(Object data, Object roomData) {
        // Each argument is stored only if it has the expected type, so a null or other value keeps
        // the earlier one; the listener still receives both current values.
        if (data instanceof TemplateInfo) {
            templateInfo = (TemplateInfo) data;
        }

        if (roomData instanceof RoomInfo) {
            roomInfo = (RoomInfo) roomData;
        }

        if (null != replayListener) {
            replayListener.onInfo(templateInfo, roomInfo);
        }
    }

    /**
     * 回放销毁，释放资源
     */
    public void onDestroy() {
        // Only the task is cancelled; the Timer itself stays usable, so a later GET_PAGE can
        // schedule on it again.
        if (null != playTimerTask) {
            playTimerTask.cancel();
        }

        // The loading task stops, and acks it still posts are dropped without a task.
        if (null != localTask) {
            localTask.cancel();
            localTask = null;
        }

        if (null != replayPlayer) {
            replayPlayer.destroy();
        }

        if (null != pendingDraws) {
            pendingDraws.clear();
        }

        if (null != drawList) {
            drawList.clear();
        }

        // With views and player dropped, a tick still queued returns at the null checks in
        // onTimerRecive.
        this.docView = null;
        this.docImageView = null;
        this.replayPlayer = null;
        this.replayListener = null;

        DrawManager.get().release();
        // Shuts down the thread pool reached through ThreadPoolManager.getInstance().
        ThreadPoolManager.getInstance().destroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimerRecive(TimerMsg msg) {
        // Ticks do nothing while paused, without a player, or without an image view, so
        // pendingDraws and lastPosition stay unchanged.
        if (null == replayPlayer || !replayPlayer.isPlaying() || docImageView == null) {
            return;
        }

        // Milliseconds to whole seconds, the unit draw times are compared in; for example, 65400
        // becomes 65.
        long position = replayPlayer.getCurrentPosition() / 1000;

        if (null == drawList || drawList.size() == 0) {
            return;
        }

        // On a backward seek, for example from 120 to 30, pendingDraws is refilled so every record
        // up to 30 is applied again from the start.
        if (this.lastPosition > position) {
            this.resetDraws();
        }

        // Walks pendingDraws from the front and stops at the first record later than position, so
        // it relies on the list being in time order. Every earlier record is collected, and the
        // last page change among them wins.
        Iterator<ReplayDrawInterface> iter = this.pendingDraws.iterator();
        ReplayDrawInterface lastPageChange = null;

        List<ReplayDrawInterface> removeDraws = new LinkedList<ReplayDrawInterface>();
        while (iter.hasNext()) {
            ReplayDrawInterface draw = iter.next();

            if (draw.getTime() > position) {
                break;
            }

            if (draw instanceof ReplayPageChange) {
                lastPageChange = draw;
            }
            removeDraws.add(draw);
        }

        // Removal happens after the walk, since removing from the list inside the iterator loop
        // would throw ConcurrentModificationException.
        pendingDraws.removeAll(removeDraws);

        if (lastPageChange != null) {
            if (docImageView == null) {
                return;
            }
            ReplayPageChange pageChange = (ReplayPageChange) lastPageChange;
            PageInfo pageInfo = new PageInfo();
            pageInfo.setPageIndex(pageChange.getPageNum());
            pageInfo.setPageUrl(HttpUtil.getUrl(pageChange.getUrl(), false));
            pageInfo.setDocId(pageChange.getEncryptDocId());
            // Local image path; for example, base "/sdcard/replay", doc "abc" and page 3 give
            // "/sdcard/replay/image/abc/3.jpg".
            String path = docBasePath + "/image/" + pageInfo.getDocId() + "/" + pageInfo.getPageIndex() + ".jpg";
            docImageView.setBackgroundBitmap(pageInfo, true, path);
            // Remembered so that later ticks without a new page change keep drawing on this page.
            currentPageChange = lastPageChange;
            if (null != replayListener) {
                replayListener.onPageChange(pageChange.getEncryptDocId(), pageChange.getDocName(), pageChange.getPageNum(), pageChange.getDocTotalPage());
            }
        }

        if (currentPageChange != null) {
            // Runs on every tick once any page has been shown, rendering that page's drawings up
            // to position.
            DrawManager.get().showDocDraw(docImageView, position, ((ReplayPageChange) currentPageChange).getPageNum(), false);
        }

        lastPosition = position;
    }

    /**
     * DWReplayPlayer 出错或缓冲超时后发出，本地回放从出错位置重试；重试次数用完后由播放器回调错误监听
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveRetry(ReplayPlayMsg msg) {
        // Restarts from the position carried by the message.
        retryReplay(msg.getRetryPosition());
    }

    /**
     * 播放器执行释放
     *
     */
    public void releasePlayer() {
        if (replayPlayer != null) {
            replayPlayer.release();
        }
    }

    /**
     * 取消暂停，继续播放。在 {@link #stop()} 之后调用
     */
    public void resume() {
        ELog.d("DWLiveLocalReplay", "DWLiveLocalReplay :call resume");
        // Only a paused player is resumed; otherwise the call does nothing.
        if (replayPlayer != null && replayPlayer.isPaused()) {
            replayPlayer.resume();
        }
    }

    /**
     * Releases the player, then restarts local playback of the same URL from startPosition. Each
     * call counts as one of the player's retries.
     */
    public void retryReplay(long startPosition) {
        ELog.d("DWLiveLocalReplay", "retryReplay" + startPosition);
        if (replayPlayer != null) {
            replayPlayer.release(); // 回放释放
            replayPlayer.setStartPosition(startPosition);
            // Setting the URL the player already holds, after the release, lets reStartLocal load
            // the same local stream from startPosition.
            replayPlayer.setPlayUrl(replayPlayer.getPlayUrl());
            replayPlayer.reStartLocal();
        }
    }

    public void setDocScaleType(DocView.ScaleType scaleType) {
        if (null != this.docView) {
            this.docView.setDocScaleType(scaleType);
        }
    }

    public void setDocTimerInterval(long interval) {
        this.docTimerInterval = interval;
    }

    /**
     * Must run before start, because it supplies the base path used by the task and page images,
     * plus the player, view and listener the acks need. It also turns off the player's reporting,
     * and a null docView leaves docImageView as it was.
     */
    public void setReplayParams(DWLiveLocalReplayListener listener, DWReplayPlayer replayPlayer, DocView docView, String basePath) {
        this.replayPlayer = replayPlayer;
        this.docView = docView;
        this.replayListener = listener;
        this.docBasePath = basePath;
        if (null != replayPlayer) {
            replayPlayer.setReportEnabled(false);
        }

        if (null != this.docView) {
            this.docImageView = this.docView.getImageView();
        }
    }

    public void setSpeed(float speed) {
        if (null != replayPlayer) {
            replayPlayer.setSpeed(speed);
        }
    }

    /**
     * 回放启动
     *
     * @param surface 未使用
     */
    public void start(Surface surface) {
        // The surface argument is ignored.
        start();
    }

    /**
     * 暂停正在播放的回放
     */
    public void stop() {
        if (replayPlayer != null) {
            try {
                ELog.d("DWLiveLocalReplay", "DWLiveLocalReplay stop");
                // Pauses rather than stops, so start or resume can continue playback; any
                // exception is logged and swallowed.
                replayPlayer.pause();
            } catch (Exception e) {
                ELog.e("DWLiveLocalReplay", "" + e.getMessage());
            }
        }
    }

    /**
     * 回放启动。若播放器处于暂停状态则继续播放，否则重新开始加载本地回放
     */
    public void start() {
        ELog.i("DWLiveLocalReplay", "...start...");
        // A paused player resumes without reloading anything.
        if (replayPlayer != null && replayPlayer.isPaused()) {
            resume();
            return;
        }

        if (localTask != null) {
            ELog.i("DWLiveLocalReplay", "...task cancel...");
            localTask.cancel();
        }

        // After this, the field points to the new task, and OnLocalTaskCallback matches ack ids
        // against it.
        localTask = new LocalTask(docBasePath);
        localTask.start();
    }

}
