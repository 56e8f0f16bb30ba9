/*
 * Downloads the drawing data of a replay and passes it to FileCacheDrawManager, which also
 * receives the params and is called by showDocDraw with the DocView's web view. setReplayParams
 * and setDrawSuggestInfo must run before requestDraw, which first queues deletion of the cached
 * draw folder and then requests either the whole duration or the first slice. Every request runs
 * as a task on one single-thread executor. Each parsed slice queues the next one, and failures
 * re-queue the same range until the retry limit is reached. release shuts the executor down and
 * resets the manager.
 */
package com.bokecc.sdk.mobile.live.replay.data;

import android.os.Environment;
import android.util.Log;

import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.DWLiveEngine;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.replay.doc.FileCacheDrawManager;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageChange;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.sdk.mobile.live.widget.DocView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads drawing data for a replay document and hands it to FileCacheDrawManager. It fetches either the
 * whole video in one request or consecutive time slices, chaining each slice request from the
 * previous response.
 */
public class FileCacheReplayDrawHandler extends ReplayBaseHandler implements ReplayDrawInterface{
    /**
     * Base query parameters; each request copies them and adds its own start and end time.
     */
    private Map<String, String> params;
    private boolean isRequestOnce;//是否只请求一次
    /**
     * Length of one slice, videoDuration divided by drawRate; only set when slicing.
     */
    private int interval;
    /**
     * End of the last slice; 0 until setDrawSuggestInfo is called.
     */
    private int videoDuration;

    private ExecutorService executor;
    /**
     * Failure count per request key: the full URL after an empty reply, or "start~end" after a
     * reply whose success is false, so the two kinds are counted separately.
     */
    private HashMap<String, Integer> retryCounts = new HashMap<>();
    /**
     * Bounds of the slice being fetched; updated on the executor thread as each response is
     * parsed.
     */
    private int currentStart = 0;
    private int currentEnd = 0;

    public FileCacheReplayDrawHandler(){
        // One thread runs the cache deletion, every slice request and every retry in submission
        // order, so slices never overlap and the deletion finishes before the first download
        // starts.
        executor = Executors.newFixedThreadPool(1);
    }



    /**
     * May come before setReplayParams (the replay is destroyed while its data is still loading).
     * The params map is cleared in place, which also empties the caller's map. The executor is set
     * to null, so no request may be made after this.
     */
    public void release() {
        if (params != null) {
            params.clear();
        }
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
       FileCacheDrawManager.get().release();
    }

    public void requestDraw() {
        // Queued ahead of the first range request, so on the single thread the old draw files are
        // gone before that request runs.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Points at the app's external Downloads folder plus "draw"; only the entries
                // listed directly inside are deleted, and the folder itself stays.
                File path = new File(DWLiveEngine.getInstance().getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath()
                        + File.separator + "draw");
                if (path.getAbsoluteFile().exists()) {
                    File[] files = path.listFiles();
                    if (files != null && files.length > 0) {
                        for (int i = 0; i < files.length; i++) {
                            File file = files[i];
                            file.delete();
                        }
                    }
                }
            }
        });
        ELog.i("FileCacheReplayDrawHandler","requestDraw isRequestOnce");
        // Checked after the deletion is queued, so cached files are cleared even when no params
        // were set.
        if (params == null) {
            ELog.e("FileCacheReplayDrawHandler","requestDraw():params is null, not request drawInfo");
            return;
        }
        ELog.i("FileCacheReplayDrawHandler","[-->start<--] request draw data.");
        // The once mode asks for 0 to videoDuration in one request, while slicing asks for 0 to
        // interval first.
        currentStart = 0;
        if (isRequestOnce) {
            currentEnd = videoDuration;
        } else {
            currentEnd = currentStart + interval;
        }
        requestDrawRange(currentStart, currentEnd);
    }

    public void setDrawSuggestInfo(int videoDuration, int drawRate) {
        this.videoDuration = videoDuration;
        // A drawRate of 1 or less means one request for the whole duration. Otherwise the integer
        // division drops any remainder: videoDuration 601 with drawRate 4 gives interval 150.
        isRequestOnce = drawRate <= 1;
        if (!isRequestOnce) {
            interval = videoDuration / drawRate;
        }
        ELog.e("FileCacheReplayDrawHandler", "setDrawSuggestInfo():videoDuration=" + videoDuration + " interval=" + interval +" isRequestOnce = "+isRequestOnce);
    }

    /**
     * New params reset the retry counters and FileCacheDrawManager's drawing state before FileCacheDrawManager
     * receives the params.
     */
    public void setReplayParams(Map<String, String> params) {
        this.params = params;
        retryCounts.clear();

        FileCacheDrawManager.get().release();
        FileCacheDrawManager.get().setParams(params);
    }

    public void showDocDraw(DocView docView, long videoPosition, ReplayPageChange pageChange, String recordId) {
        if (docView == null) {
            ELog.e("FileCacheReplayDrawHandler","showDocDraw");
            return;
        }
        if (pageChange != null) {
            // Hands over the web view, the page change's document id, page number and time, the
            // record id and the playback position; with no page change nothing is passed on.
            FileCacheDrawManager.get().showDocDraw(docView.getWebView(),pageChange.getEncryptDocId(),recordId,videoPosition,pageChange.getPageNum(),pageChange.getTime());
        }
    }


    /**
     * Runs on the executor thread inside a request task, so a slice queued from here starts only
     * after the current task returns.
     */
    private void parseDrawInfo(String result, int startTime, int endTime) {
        try {
            final JSONObject jsonObj = new JSONObject(result);
            if (!jsonObj.getBoolean("success")) {// 失败
                Log.e("FileCacheReplayDrawHandler","onRequestSuccess result = "+result);
                handleRequestFailure(startTime + "~" + endTime, startTime, endTime);
                return;
            }
            JSONObject datasObj= null;
            if (jsonObj.has("datas")) {
                //服务异常时可能没有datas
                datasObj = jsonObj.getJSONObject("datas");
            }
            // Without datas or meta the method returns without queuing another slice or marking
            // the download finished.
            if (datasObj == null) {
                return;
            }
            JSONObject metaObj = null;
            if (datasObj.has("meta")) {
                metaObj = datasObj.getJSONObject("meta");
            }
            if (metaObj != null) {
                JSONArray metaDraws = metaObj.getJSONArray("draw");
                if (metaDraws == null){
                    return;
                }

                if (isRequestOnce) {
                    FileCacheDrawManager.get().addDrawData(metaDraws, startTime, endTime);
                    // Setting currentStart to videoDuration marks the whole range as fetched.
                    currentStart = videoDuration;
                    FileCacheDrawManager.get().setDrawRequestFinish();
                } else {
                    FileCacheDrawManager.get().addDrawData(metaDraws, startTime, endTime);
                    // The next slice starts one past the previous end. With videoDuration 600 and
                    // interval 150 the slices are 0-150, 151-301, 302-452 and 453-600 (603
                    // clipped). After that, currentStart 601 reaches the end and the manager is
                    // told the download finished.
                    currentStart = currentEnd + 1;
                    if (currentStart < videoDuration) {
                        currentEnd = currentStart + interval;
                        if (currentEnd > videoDuration) {
                            currentEnd = videoDuration;
                        }
                        requestDrawRange(currentStart, currentEnd);
                    } else {
                        //完成了
                        FileCacheDrawManager.get().setDrawRequestFinish();
                    }

                }
            }
        } catch (JSONException e) {
            // A JSONException from any field is only logged; no retry is queued and no further
            // slice is requested.
            e.printStackTrace();
            ELog.e(ReplayDrawHandler.class, "parseDrawingInfo has JSONException");
        }
    }

    private void requestDrawRange(final int start, final int end) {
        if (params == null) {
            ELog.e("FileCacheReplayDrawHandler", "params is null, not request drawInfo");
            return;
        }
        ELog.e(ReplayDrawHandler.class, "request draw, start = " + start + " end = " + end);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                ELog.e(ReplayDrawHandler.class, "submit request draw, start = " + start + " end = " + end);
                // Copies params so starttime and endtime are never written into the shared map.
                Map<String, String> tempMap = new HashMap<>(params);
                tempMap.put("starttime", String.valueOf(start));
                tempMap.put("endtime", String.valueOf(end));

                final String url = "https://view.liveservice.example/api/view/replay/v2/draw/range?" + HttpUtil.createQueryString(tempMap);
                Log.e("FileCacheReplayDrawHandler","queryString = "+url);
                // Blocks the executor thread until the call returns; a null result is treated as a
                // failure and retried.
                String result = DWHttpRequest.retrieve(url, 3000);
                if (result == null) {
                    handleRequestFailure(url, start, end);
                } else {
                    parseDrawInfo(result, start, end);
                }
            }
        });
    }

    /**
     * Re-queues the same range while the counter for this key is at most 3, so it retries four
     * times. After that it reports the range as failed to FileCacheDrawManager, and no later slice is
     * requested.
     */
    private void handleRequestFailure(String url, int start, int end) {
        //处理失败
        ELog.e(ReplayDrawHandler.class, "request draw failed, start = " + start + " end = " + end);
        Integer reTryTimes = retryCounts.get(url);
        // Starting from no entry, failures store 1, 2, 3 and 4 and retry each time; the fifth
        // failure finds 4 and reports downLoadFail instead.
        if (reTryTimes != null && reTryTimes > 3) {
            if (reTryTimes > 3) {
                //失败标志位
                FileCacheDrawManager.get().downLoadFail(start,end);
            }
        } else {
            int retryTime = reTryTimes != null ? reTryTimes + 1 : 1;
            retryCounts.put(url, retryTime);
            requestDrawRange(start, end);
        }
    }



}
