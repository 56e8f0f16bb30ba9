/*
 * Loads a replay's page-change, animation and broadcast records in one blocking request and
 * replays them against a DocView as playback advances. handleInfoResponse parses the reply into
 * pageInfos, which go to the listener, and pageEvents, a single timeline sorted by time;
 * broadcasts go straight to the listener. resetDocInfo copies the timeline into pendingDraws, and
 * each showDocDraw call consumes the events due by the given position. It applies the newest page
 * change and posts the newest animation on a main-thread Handler. setReplayParams must come before
 * requestMainInfo, and showDocDraw does nothing until setDocView and resetDocInfo (or a first
 * load) have run.
 */
package com.bokecc.sdk.mobile.live.replay.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.eventbus.CCEventBus;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.message.ErrorMsg;
import com.bokecc.sdk.mobile.live.replay.DWLiveReplayListener;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayBroadCastMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDrawInterface;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageAnimation;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageChange;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageInfo;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.sdk.mobile.live.widget.DocView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplayPageInfoHandler {
    private static final String TAG = ReplayPageInfoHandler.class.getSimpleName();
    private Context context;
    private Map<String, String> params;
    /**
     * One entry per page-change record, sorted by time and passed to onPageInfoList.
     */
    private ArrayList<ReplayPageInfo> pageInfos = new ArrayList<ReplayPageInfo>();
    /**
     * Full timeline of page changes and animations, sorted by time; it is never consumed, so it
     * can be copied again on each reset.
     */
    private ArrayList<ReplayDrawInterface> pageEvents=new ArrayList<>();
    /**
     * Working copy that showDocDraw consumes from the front; it is null until the first
     * resetDocInfo, and until then showDocDraw does nothing.
     */
    private ArrayList<ReplayDrawInterface> pendingDraws;// 待展示的
    /**
     * Last page change applied by showDocDraw; resetDocInfo and clearData leave it as it is.
     */
    private ReplayDrawInterface currentPageChange = null;
    private DWLiveReplayListener listener;
    private DocView docView;
    /**
     * Bound to the main looper, so delayed animations run on the main thread.
     */
    private Handler handler;

    /**
     * When true, a successful info reply immediately resets the doc view and shows position 0.
     */
    private boolean firstLoad = false;
    private boolean isPlayback;

    /**
     * Failed attempts since the last reply or the last setDocView; limits the info request to four
     * attempts.
     */
    private int retryCount;

    public ReplayPageInfoHandler() {
        handler = new Handler(Looper.getMainLooper());
    }

    public void clearData() {
        if (pageEvents!=null){
            pageEvents.clear();
        }
        if (pageInfos!=null){
            pageInfos.clear();
        }
        if (pendingDraws!=null){
            pendingDraws.clear();
        }
        if (handler!=null){
            // Cancels a posted animation so it cannot reach the doc view after the data is
            // cleared.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public ReplayDrawInterface getCurrentPageChange() {
        return currentPageChange;
    }

    public void requestMainInfo(Context context, DWLiveReplayListener listener) throws JSONException {
        // Stored before the params check so that retries from handleInfoResponse call this method
        // again with the same arguments.
        this.context = context;
        this.listener = listener;
        if (params == null) {
            ELog.e(TAG,"params is null, not requestMainInfo");
            return;
        }

        final String url = "https://view.liveservice.example/api/view/replay/v2/info?" + HttpUtil.createQueryString(params);
        ELog.i(TAG,"[-->start<--] request doc pages info.:Url:"+url);
        // Blocks the calling thread; retries recurse through handleInfoResponse on that same
        // thread.
        String result = DWHttpRequest.retrieve(url, 10 * 1000);
        ELog.i(TAG,"[-->end<--] request doc pages info.");
        handleInfoResponse(result);
    }

    public void resetDocInfo() {
        // Clears drawings and rebuilds pendingDraws from the full timeline, so the next
        // showDocDraw replays every event up to its position. This is needed before moving
        // backwards, because showDocDraw removes the events it passes.
        if (docView != null) {
            docView.clearDrawInfo();
        }
        //界面重新 加载
        pendingDraws = new ArrayList<>(pageEvents);

        if (handler != null){
            handler.removeCallbacksAndMessages(null);
        }

    }

    public void setDocScaleType(DocView.ScaleType scaleType) {
        // Requires setDocView first, since docView is used without a null check.
        docView.setDocScaleType(scaleType);
    }

    public void setDocView(DocView docView) {
        this.docView = docView;
        // Setting a new view also resets the info retry count.
        this.retryCount = 0;
    }

    public void setFirstLoadDocView(boolean firstLoad){
        this.firstLoad = firstLoad;
    }

    public void setReplayParams(boolean isPlayback, Map<String, String> params) {
        // isPlayback is read when each ReplayPageChange is built, so it must be set before
        // requestMainInfo.
        this.isPlayback = isPlayback;
        this.params = params;
    }

    public void showDocDraw(long videoPosition) {

        if (docView == null || pendingDraws == null) {
            return;
        }
        // Only the animation posted by this call may stay pending; earlier ones are dropped.
        handler.removeCallbacksAndMessages(null);

        ReplayDrawInterface newPageChange = null;
        ReplayDrawInterface newPageAnim = null;
        Iterator<ReplayDrawInterface> it = pendingDraws.iterator();
        // pendingDraws is sorted, so the loop stops at the first future event after removing every
        // due one, keeping only the last page change and the last animation. With change@0,
        // anim@5, change@10, anim@12 and position 11, it removes the first three and picks
        // change@10 and anim@5.
        while (it.hasNext()) {
            final ReplayDrawInterface replayDraw = it.next();
            if (replayDraw.getTime() > videoPosition) {
                break;
            }
            if (replayDraw instanceof ReplayPageAnimation) {
                //动画
                newPageAnim = replayDraw;
            } else if (replayDraw instanceof ReplayPageChange) {
                //页面切换
                newPageChange = replayDraw;
            }
            it.remove();
        }

        ReplayPageChange pageChange = null;
        final ReplayPageAnimation pageAnimation;
        if (newPageChange != null) {
            currentPageChange = newPageChange;
            pageChange = (ReplayPageChange) newPageChange;
            // The page change's string form is parsed as JSON; width and height stay 0 when
            // absent.
            final String content = pageChange.toString();
            if (docView != null) {
                docView.changePage(content);
            }
            try {
                if (listener != null) {
                    JSONObject contentJson = new JSONObject(content);
                    int width = 0;
                    int height = 0;
                    if (contentJson.has("width")) {
                        width = contentJson.getInt("width");
                    }
                    if (contentJson.has("height")) {
                        height = contentJson.getInt("height");
                    }
                    listener.onPageChange(pageChange.getEncryptDocId(),pageChange.getDocName(),width,height,pageChange.getPageNum(), pageChange.getDocTotalPage());
                }
            } catch (Exception e) {
                ELog.e(TAG, String.format("showDocDraw:%s", e.toString()));
            }
        }
        if (newPageAnim != null) {
            pageAnimation = (ReplayPageAnimation) newPageAnim;
            if (pageChange != null) {
                // An animation older than the page change, or on another page, is dropped. In the
                // example above anim@5 is older than change@10, so nothing is posted.
                if (pageChange.getTime() > pageAnimation.getTime()) {
                    return;
                }
                if (pageChange.getPageNum() != pageAnimation.getPageNum()) {
                    return;
                }
            }
            //页面动画
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 800 ms after a page change applied in the same call, or at once when
                    // there was none; docView is checked again because it may be replaced before
                    // then.
                    if (docView != null) {
                        docView.animationChange(pageAnimation.toString());
                    }
                }
            }, pageChange == null ? 0 : 800);

        }
    }

    private void handleInfoResponse(String result) throws JSONException {
        if (result == null) {
            // Three retries after the first failure: counts 0, 1 and 2 each retry, and a fourth
            // null reply, with the count at 3, posts ErrorMsg code 2.
            if (retryCount < 3) {
                retryCount++;
                ELog.e(TAG,"request dp pageInfo failed, try again. reTryTime:" + retryCount);
                requestMainInfo(context, listener);
            } else {
                ELog.e(TAG, "request replay main info data error");
                CCEventBus.getDefault().post(new ErrorMsg(2, "get page info failed"));
            }
            return;
        }
        // Any reply resets the count; malformed JSON throws JSONException to the caller of
        // requestMainInfo.
        retryCount = 0;
        JSONObject jsonObj = new JSONObject(result);
        if (!jsonObj.getBoolean("success")) {
            ELog.e(TAG,"parse replay info error reason:success = false");
            CCEventBus.getDefault().post(new ErrorMsg(2, "get page info failed"));
            return;
        }
        ELog.i(TAG,"parse page info json filed (success) is success.");
        // Missing structure is reported with code 3, a success flag of false with code 2.
        if (!jsonObj.has("datas")) {
            ELog.e(TAG,"page info json error: no datas");
            CCEventBus.getDefault().post(new ErrorMsg(3, "reason：have no datas field"));
            return;
        }
        JSONObject datas = jsonObj.getJSONObject("datas");
        if (datas == null) {
            ELog.e(TAG,"page info json error, datas == null ? true");
            CCEventBus.getDefault().post(new ErrorMsg(3, "reason：json obj datas is null"));
            return;
        }
        if (!datas.has("meta")) {
            ELog.e(TAG,"page info json error, no meta");
            CCEventBus.getDefault().post(new ErrorMsg(3, "reason：have no meta field"));
            return;
        }
        JSONObject metas = datas.getJSONObject("meta");
        if (metas == null) {
            ELog.e(TAG,"page info json error: metas == null? true");
            CCEventBus.getDefault().post(new ErrorMsg(3, "reason：json obj metas is null"));
            return;
        }

        //解析字段
        if (metas.has("broadcast")){
            // Broadcasts reach the listener here, before the page data is sorted or delivered.
            parseBroadcasts(metas.getJSONArray("broadcast"));
        }

        // parsePageChanges clears pageEvents, so it must run before parseAnimations or the
        // animations would be lost.
        if (metas.has("pageChange")) {
            parsePageChanges(metas.getJSONArray("pageChange"));
        }
        if (metas.has("animation")) {
            parseAnimations(metas.getJSONArray("animation"));
        }
        // 事件进行排序
        Collections.sort(pageEvents, new Comparator<ReplayDrawInterface>() {
            // Collections.sort is stable, so events with equal times keep insertion order and a
            // page change stays ahead of an animation with the same time.
            @Override
            public int compare(ReplayDrawInterface o1, ReplayDrawInterface o2) {
                int ret = 0;
                if (o1.getTime() == o2.getTime()) {
                    ret = 0;
                } else if (o1.getTime() > o2.getTime() ) {
                    ret = 1;
                } else {
                    ret = -1;
                }
                return ret;
            }
        });
        //对文档进行排序
        Collections.sort(pageInfos, new Comparator<ReplayPageInfo>() {
            @Override
            public int compare(ReplayPageInfo f1, ReplayPageInfo f2) {
                Integer tf1 = f1.getTime();
                Integer tf2 = f2.getTime();
                if (tf1.intValue() == tf2.intValue()){
                    return 0;
                }
                return tf1.compareTo(tf2);
            }
        });
        // Runs before onPageInfoList, so on a first load the doc view already shows the events due
        // at position 0.
        reloadFirstPage();

        if (listener != null) {
            listener.onPageInfoList(pageInfos);
        }
    }

    private void reloadFirstPage() {
        // resetDocInfo and showDocDraw run here on the thread that called requestMainInfo.
        if (firstLoad){
            resetDocInfo();
            showDocDraw(0);
        }
    }

    private void parsePageChanges(JSONArray events) {
        try {
            // Both lists are rebuilt from scratch; each record yields a ReplayPageInfo and a
            // ReplayPageChange built from the same JSON object.
            pageInfos.clear();
            pageEvents.clear();
            for (int i = 0; i < events.length(); i++) {
                JSONObject object = events.getJSONObject(i);
                ReplayPageInfo pageInfo = new ReplayPageInfo(object);
                pageInfos.add(pageInfo);

                ReplayPageChange pageChange = new ReplayPageChange(object,isPlayback);
                pageEvents.add(pageChange);
            }
        } catch (JSONException e) {
            // A bad record stops the loop; entries parsed before it are kept and no error reaches
            // the caller.
            e.printStackTrace();
        }
    }

    private void parseAnimations(JSONArray animations) throws JSONException {
        // Appended without clearing; unlike page changes, a bad animation record throws
        // JSONException out to the caller of requestMainInfo.
        for (int i = 0; i < animations.length(); i++) {
            JSONObject object = animations.getJSONObject(i);
            ReplayPageAnimation pageAnim = new ReplayPageAnimation(object);
            pageEvents.add(pageAnim);
        }
    }
    private void  parseBroadcasts(JSONArray broadcasts) throws JSONException{
        // Built and delivered even when empty; with no listener the list is dropped.
        ArrayList<ReplayBroadCastMsg> arrayList = new ArrayList<>();
        for (int i = 0; i < broadcasts.length(); i++) {
           JSONObject object =  broadcasts.getJSONObject(i);
            ReplayBroadCastMsg broadCastMsg = new ReplayBroadCastMsg(object);
            arrayList.add(broadCastMsg);
        }
        if (listener!=null){
            listener.onBroadCastMessage(arrayList);
        }
    }

}
