/*
 * Caches replay drawings as JSON files, one per requested time segment, and replays them on a
 * DocWebView. Callers feed each fetched segment to addDrawData, which writes draw/<start>_<end>
 * and records the range, or report it to downLoadFail, and then call setDrawRequestFinish.
 * showDocDraw builds a time-sorted list for the current page and sends the entries due at the
 * playback position. That list comes from the cached files, or from the snapshot endpoint while
 * downloading is unfinished or a failed segment has been reached. All state lives in one singleton
 * shared by synchronized methods, and release drops it so the next get builds a fresh instance.
 */
package com.bokecc.sdk.mobile.live.replay.doc;

import android.os.Environment;

import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.DWLiveEngine;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDrawData;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.sdk.mobile.live.widget.DocWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回放涂鸦管理类（文件缓存）：每个请求时间段的涂鸦存为 draw 目录下的一个文件，
 * 显示时读出当前页到播放时间为止的涂鸦，直接交给 DocWebView。
 */
public class FileCacheDrawManager {
    /**
     * A draw whose data contains this exact text, spacing included, clears the board. Such markers
     * apply to every page, so they are also kept in memory apart from the segment files.
     */
    private static final String CLEAR_MARKER = "{ \"docid\" : \"\", \"page\" : 0, \"type\" : 8 }";
    /**
     * Created lazily in get with double-checked locking; release sets it back to null.
     */
    private static FileCacheDrawManager instance;

    /**
     * Set by setDrawRequestFinish. Until then needSnapshot always chooses the snapshot request.
     */
    private boolean requestFinished = false;
    private Map<String, String> params = new HashMap<>();
    /** 已缓存的时间段，每项 {start, end} */
    private List<int[]> ranges = new ArrayList<>();
    /** 下载失败的时间段 */
    private List<int[]> failedRanges = new ArrayList<>();
    /**
     * Clear markers from every added segment, kept sorted by time. showDocDraw merges the markers
     * that belong to other pages into each page's list.
     */
    private List<ReplayDrawData> clearMarkers = new ArrayList<>();
    /**
     * Draws of currentPage not yet sent to the web view, sorted by time. Entries are removed as
     * they are sent, and null forces a reload.
     */
    private List<ReplayDrawData> currentDraws;
    /**
     * The page and playback position of the previous showDocDraw call, used to detect a page
     * change or a backward seek.
     */
    private int currentPage = -1;
    private long lastTime = 0;

    public static FileCacheDrawManager get() {
        if (instance == null) {
            synchronized (FileCacheDrawManager.class) {
                if (instance == null) {
                    instance = new FileCacheDrawManager();
                }
            }
        }
        return instance;
    }

    private FileCacheDrawManager() {
    }

    public void setParams(Map<String, String> params) {
        this.params.clear();
        this.params.putAll(params);
    }

    /**
     * 保存一个时间段的涂鸦到缓存文件
     */
    public synchronized void addDrawData(JSONArray draws, int startTime, int endTime) throws JSONException {
        // Clear markers are picked out before the segment is written, so they are kept even if
        // writing the file fails.
        for (int i = 0; i < draws.length(); i++) {
            ReplayDrawData drawData = new ReplayDrawData(draws.getJSONObject(i));
            if (drawData.getData().contains(CLEAR_MARKER)) {
                clearMarkers.add(drawData);
            }
        }
        // Re-sorted after every segment so the merged list stays ordered whatever order segments
        // are added in.
        sortByTime(clearMarkers);
        File file = rangeFile(startTime, endTime);
        try {
            // Creates the draw directory on first use. The start_end file name lets readDraws find
            // the file again from the stored range.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(draws.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            // The range is recorded only after a successful write, so readDraws only reads ranges
            // whose file was written. A write error marks the range failed instead, which sends
            // later display to the snapshot request.
            ranges.add(new int[]{startTime, endTime});
        } catch (IOException e) {
            ELog.e("FileCacheDrawManager", "save draw failed:" + e.getMessage());
            failedRanges.add(new int[]{startTime, endTime});
        }
    }

    public void setDrawRequestFinish() {
        this.requestFinished = true;
        ELog.i("FileCacheDrawManager", "setDrawRequestFinish");
    }

    /**
     * 标记下载失败的时间段，该段内的涂鸦改为请求快照
     */
    public synchronized void downLoadFail(int start, int end) {
        // Any failed range whose start is at or before the playback position makes needSnapshot
        // return true.
        failedRanges.add(new int[]{start, end});
        ELog.e("FileCacheDrawManager", "download draw failed, start = " + start + " end = " + end);
    }

    public synchronized void release() {
        // With instance null, the next get builds a new manager. The lists are cleared as well for
        // callers still holding this one.
        instance = null;
        params.clear();
        ranges.clear();
        failedRanges.clear();
        clearMarkers.clear();
        currentDraws = null;
    }

    /**
     * 把当前页到 videoPosition 为止尚未显示的涂鸦（含清屏标记）交给 web view。
     */
    public synchronized void showDocDraw(DocWebView docWebView, String encryptDocId, String recordId,
                                         long videoPosition, int pageNum, int pageChangeTime) {
        if (docWebView == null) {
            return;
        }
        // 页面有跳转时或回溯时重新读取本页数据
        if (currentPage != pageNum || videoPosition < lastTime || currentDraws == null) {
            // For example, after draws up to 60 have been sent, a seek back to 30 must rebuild the
            // list, because the draws before 30 were already removed from it.
            currentDraws = new ArrayList<>();
            // The page's draws come either from a blocking snapshot request, made while this lock
            // is held, or from the cached segment files.
            currentDraws.addAll(needSnapshot(videoPosition) ? fetchSnapshotDraws(encryptDocId, pageNum, recordId)
                    : readDraws(pageNum));
            // 清屏标记对所有页有效，按时间插入
            for (ReplayDrawData marker : clearMarkers) {
                // Markers on this page are skipped here, because the page's own source already
                // supplies its draws.
                if (marker.getPageNum() != pageNum) {
                    currentDraws.add(marker);
                }
            }
            // Sorting is what lets the loop below stop at the first draw later than the position.
            sortByTime(currentDraws);
        }
        currentPage = pageNum;
        lastTime = videoPosition;
        ELog.d("FileCacheDrawManager", "showDocDraw page:" + pageNum + " pageChangeTime:" + pageChangeTime);

        JSONArray drawPaths = new JSONArray();
        Iterator<ReplayDrawData> iterator = currentDraws.iterator();
        try {
            while (iterator.hasNext()) {
                ReplayDrawData draw = iterator.next();
                // Example: with draws at times 2, 5 and 9 and a position of 6, the draws at 2 and
                // 5 are sent and removed. A later call at 10 then sends only the draw at 9.
                if (draw.getTime() > videoPosition) {
                    break;
                }
                JSONObject drawPath = new JSONObject();
                drawPath.put("id", draw.getId());
                drawPath.put("time", draw.getTime());
                drawPath.put("data", draw.getData());
                drawPath.put("pageNum", draw.getPageNum());
                drawPath.put("drawData", draw.getDrawData());
                drawPaths.put(drawPath);
                // Removing each sent draw means it reaches the web view once until the list is
                // rebuilt.
                iterator.remove();
            }
        } catch (JSONException e) {
            ELog.e("FileCacheDrawManager", "showDocDraw:" + e.toString());
        }
        // Nothing is sent when no new draw is due.
        if (drawPaths.length() > 0) {
            docWebView.cacheHistoryDraws(drawPaths.toString());
        }
    }

    private boolean needSnapshot(long videoPosition) {
        // While segments are still downloading, the cache may be incomplete, so the snapshot is
        // used.
        if (!requestFinished) {
            return true;
        }
        for (int[] range : failedRanges) {
            // A failed segment counts once its start is reached, whatever its end. For example, a
            // failure for 600 to 900 makes every position from 600 on use the snapshot.
            if (range[0] <= videoPosition) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads every cached segment file in range order and keeps the draws of the given page;
     * showDocDraw sorts them afterwards. A file that cannot be read or parsed is logged and
     * skipped, so its draws are missing but the call still returns.
     */
    private List<ReplayDrawData> readDraws(int page) {
        List<ReplayDrawData> draws = new ArrayList<>();
        for (int[] range : ranges) {
            try {
                File file = rangeFile(range[0], range[1]);
                // The buffer is sized from the file length. The loop repeats read because one call
                // may return fewer bytes, and it stops early at end of file.
                byte[] bytes = new byte[(int) file.length()];
                FileInputStream in = new FileInputStream(file);
                int read = 0;
                while (read < bytes.length) {
                    int n = in.read(bytes, read, bytes.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                in.close();
                // Only the bytes actually read are decoded.
                JSONArray array = new JSONArray(new String(bytes, 0, read, StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    ReplayDrawData drawData = new ReplayDrawData(array.getJSONObject(i));
                    if (drawData.getPageNum() == page) {
                        draws.add(drawData);
                    }
                }
            } catch (IOException | JSONException e) {
                ELog.e("FileCacheDrawManager", "read draw failed:" + e.getMessage());
            }
        }
        return draws;
    }

    /**
     * Asks the snapshot endpoint for the page's draws, using the stored userid, the document id,
     * the page and the record id. A null response or a false success flag gives an empty list.
     */
    private List<ReplayDrawData> fetchSnapshotDraws(String docId, int page, String recordId) {
        List<ReplayDrawData> draws = new ArrayList<>();
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("userid", params.get("userid"));
        paramsMap.put("docid", docId);
        paramsMap.put("currentpage", String.valueOf(page));
        paramsMap.put("recordid", recordId);
        String url = "https://view.live-replay.example/api/view/replay/v2/draw/snapshot?" + HttpUtil.createQueryString(paramsMap);
        String result = DWHttpRequest.retrieve(url, 3000);
        if (result == null) {
            ELog.i("FileCacheDrawManager", "request snap draw data failed:" + url);
            return draws;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.getBoolean("success")) {
                // The draws sit under datas.meta.draw. A missing key throws JSONException, which
                // is logged, and the list returned is empty.
                JSONArray array = jsonObject.getJSONObject("datas").getJSONObject("meta").getJSONArray("draw");
                for (int i = 0; i < array.length(); i++) {
                    draws.add(new ReplayDrawData(array.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            ELog.e("FileCacheDrawManager", "parse snap draw failed:" + e.getMessage());
        }
        return draws;
    }

    /**
     * Path draw/<start>_<end> under the app's external Downloads directory, taken from the
     * engine's context. Each range maps to one file, so adding the same range again overwrites it.
     */
    private File rangeFile(int start, int end) {
        File dir = new File(DWLiveEngine.getInstance().getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath()
                + File.separator + "draw");
        return new File(dir, start + "_" + end);
    }

    private static void sortByTime(List<ReplayDrawData> draws) {
        Collections.sort(draws, new Comparator<ReplayDrawData>() {
            @Override
            public int compare(ReplayDrawData d1, ReplayDrawData d2) {
                // Integer.compare avoids the overflow that a subtraction could cause.
                // Collections.sort is stable, so draws with equal times keep their order.
                return Integer.compare(d1.getTime(), d2.getTime());
            }
        });
    }
}
