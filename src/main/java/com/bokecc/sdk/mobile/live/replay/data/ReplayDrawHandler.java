/*
 * Downloads a replay's drawing data from the draw range API in successive time windows and feeds
 * each batch to DrawManager, which later renders the strokes for the current document page.
 * setReplayParams sets the params and clears DrawManager, setDrawSuggestInfo sets the duration and
 * window size, and requestDraw starts the chain. Each successful response is parsed and added,
 * then the next window is requested on a single-thread executor until the duration is covered,
 * after which DrawManager is told the download has finished. Failed URLs are retried a bounded
 * number of times, and release stops the chain through the volatile released flag.
 */
package com.bokecc.sdk.mobile.live.replay.data;

import android.os.Handler;
import android.os.Looper;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.replay.doc.DrawManager;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageChange;
import com.bokecc.sdk.mobile.live.widget.DocImageView;
import com.bokecc.sdk.mobile.live.widget.DocView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplayDrawHandler extends ReplayBaseHandler implements ReplayDrawInterface {

    @Override
    public void release() {
        // Zeroing videoDuration leaves requestNextDrawRange no range to request, and released
        // stops parseDraws and further submissions. The shut-down executor is recreated by the
        // next setReplayParams.
        videoDuration = 0;
        released = true;
        executor.shutdown();
    }

    private Map<String, String> params;
    /**
     * Window length per request; it equals the whole duration when a single request is used.
     */
    private int drawInterval;
    /**
     * True when the suggested interval is 1 or less, meaning one request covers 0 to
     * videoDuration.
     */
    private boolean requestOnce = false;
    private int drawStartTime = 0;
    private int drawEndTime = 0;
    private int retryCount;

    private int videoDuration = 0;
    /**
     * Main-thread handler for the delayed history caching in showDocDraw; resetData drops its
     * pending posts.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private Callback drawCallback = new Callback() {
        @Override
        public void onSuccess(String json) {
            ELog.i("analyseRequest", "onRequestSuccess" + drawStartTime + "~~" + drawEndTime + " videoDuration：" + videoDuration);
            // A null body ends the chain quietly, and no further range is requested.
            if (json == null) {
                // 获取失败
                return;
            }

            try {
                ELog.i("ReplayDrawHandler", "get drawing info finished");
                JSONObject rootJsonObject = new JSONObject(json);
                boolean isSuccess = rootJsonObject.getBoolean("success");
                if (!isSuccess) {
                    ELog.e(ReplayDrawHandler.class, "parseDrawingInfo failed, success = false");
                    return;
                }

                // A missing datas or meta object also ends the chain without an error. A missing
                // draw array throws JSONException, which is logged and likewise stops further
                // requests.
                JSONObject dataJsonObject = rootJsonObject
                        .has("datas") ? rootJsonObject.getJSONObject("datas") : null;
                if (dataJsonObject == null)
                    return;
                JSONObject metaJsonObject = dataJsonObject
                        .has("meta") ? dataJsonObject.getJSONObject("meta") : null;

                if (metaJsonObject != null) {
                    parseDraws(metaJsonObject.getJSONArray("draw"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                ELog.e(ReplayDrawHandler.class, "parseDrawingInfo has JSONException");
            }

        }

        @Override
        public void onFailure(String url) {
            ELog.e("ReplayDrawHandler", "request draw data failed, try again" + ". retryTime:" + retryCount);
            // Retries are counted per URL. The first failure stores 1, and the URL is requested
            // again while the stored count is at most 3, so one URL is tried at most five times
            // (the first try plus four retries).
            Integer retry = retryCounts.get(url);
            if (retry == null || retry <= 3) {
                retryCounts.put(url, retry == null ? 1 : retry + 1);
                requestUrl(drawCallback, url);
            }
        }
    };
    private HashMap<String, Integer> retryCounts = new HashMap<>();
    /**
     * A single thread, so range requests run one at a time in submission order.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    private volatile boolean released = false;

    /**
     * 请求画笔信息
     */
    @Override
    public void requestDraw() {
        ELog.i("ReplayDrawHandler", "requestDraw isRequestOnce");
        if (params == null) {
            ELog.e("ReplayDrawHandler", "requestDraw():params is null, not request drawInfo");
            return;
        }
        ELog.i("ReplayDrawHandler", "requestDraw isRequestOnce:" + requestOnce);
        // For a single request the query covers 0 to videoDuration; otherwise the windowed chain
        // continues from drawStartTime.
        if (requestOnce) {
            ELog.i("ReplayDrawHandler", "[-->start<--] request draw data.");
            HashMap<String, String> map = new HashMap<>(params);
            map.put("starttime", "0");
            map.put("endtime", String.valueOf(videoDuration));
            requestWithQuery(drawCallback, "https://view.cloud.example/api/view/replay/v2/draw/range", map);
        } else {
            requestNextDrawRange();
        }
    }

    public void resetData() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 设置画笔。用于回放请求
     */
    @Override
    public void setDrawSuggestInfo(int duration, int interval) {
        this.videoDuration = duration;
        // Example: duration 3600 with interval 4 gives windows of 900, while an interval of 1, 0
        // or below gives one window of 3600 and sets requestOnce. Integer division drops any
        // remainder, and the clamp in requestNextDrawRange absorbs it in the last window.
        this.drawInterval = interval <= 1 ? duration : duration / interval;
        this.requestOnce = interval <= 1;
        ELog.e("ReplayDrawHandler", "setDrawSuggestInfo():videoDuration=" + videoDuration + " interval=" + videoDuration + " isRequestOnce=" + this.requestOnce);
    }

    @Override
    public void setReplayParams(Map<String, String> paramsMap) {
        // Resets the retry bookkeeping, the range start and the released flag (with a new executor
        // after release), and clears DrawManager before giving it the new params.
        this.params = paramsMap;
        retryCount = 0;
        retryCounts.clear();
        drawStartTime = 0;
        released = false;
        if (executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(1);
        }
        DrawManager.get().release();
        DrawManager.get().setParams(paramsMap);
    }

    /**
     * Shows draws on an image-based document for the page in replayPageChange; with a null page
     * change nothing is drawn.
     */
    public void showDocDraw(DocImageView doc, long position, ReplayPageChange replayPageChange) {
        if (replayPageChange != null) {
            DrawManager.get().showDocDraw(doc, position, replayPageChange.getPageNum(), false);
        }
    }

    @Override
    public void showDocDraw(final DocView doc, long position, ReplayPageChange replayPageChange, String recordId) {
        if (doc == null) {
            ELog.e("ReplayDrawHandler", "showDocDraw docView is null");
            return;
        }
        if (replayPageChange != null) {
            // DrawManager returns the draws for this page at the given position. About 800 ms
            // later they are cached as history on the WebView, and the delayed post is discarded
            // if resetData runs first.
            final JSONArray draws = DrawManager.get().showDocDraw(doc.getWebView()
                    , replayPageChange.getEncryptDocId(), recordId
                    , position, replayPageChange.getPageNum(), replayPageChange.getTime());
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (doc != null && doc.getWebView() != null)
                        doc.getWebView().cacheHistoryDraws(draws.toString());
                }
            }, 800);

        }
    }

    private void requestDrawRange(int startTime, int endTime) {
        if (params == null) {
            ELog.e("ReplayDrawHandler", "params is null, not request drawInfo");
            return;
        }
        // Copies params so the caller's map does not receive the starttime and endtime keys.
        HashMap<String, String> map = new HashMap<>(params);
        map.put("starttime", String.valueOf(startTime));
        map.put("endtime", String.valueOf(endTime));
        requestWithQuery(drawCallback, "https://view.cloud.example/api/view/replay/v2/draw/range", map);
    }

    private void parseDraws(JSONArray drawArr) throws JSONException {
        if (drawArr == null) {
            return;
        }

        ELog.i("ReplayDrawHandler", "parseDrawingInfo draw size = " + drawArr.length());

        // Checked before adding, so a response that arrives after release is dropped and ends the
        // chain.
        if (released) return;
        // With a single request, moving drawStartTime to videoDuration makes the next step finish;
        // otherwise the next window starts one past the last end.
        if (requestOnce) {
            DrawManager.get().addDrawData(drawArr);
            drawStartTime = videoDuration;
        } else {
            DrawManager.get().addDrawData(drawArr);
            drawStartTime = drawEndTime + 1;
        }

        requestNextDrawRange();
    }

    /**
     * Worked example with videoDuration 3600 and drawInterval 900: the windows are 0 to 900, 901
     * to 1801, 1802 to 2702, then 2703 to 3600 after clamping 3603. The next start, 3601, is not
     * below 3600, so setDrawRequestFinish is called.
     */
    private void requestNextDrawRange() {
        if (drawStartTime < videoDuration) {
            drawEndTime = drawStartTime + drawInterval;
            if (drawEndTime > videoDuration)
                drawEndTime = videoDuration;
            ELog.i("ReplayDrawHandler", "analyseRequest:" + drawStartTime + "~~" + drawEndTime + " videoDuration：" + videoDuration);
            if (released) return;
            // The task reads drawStartTime and drawEndTime when it runs, not when it is submitted.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    requestDrawRange(drawStartTime, drawEndTime);
                }
            });
        } else {
            // After release, neither a further request nor the finish signal is sent.
            if (released) return;
            DrawManager.get().setDrawRequestFinish();
        }
    }

}
