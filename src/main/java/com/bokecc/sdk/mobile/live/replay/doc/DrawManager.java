/*
 * Singleton that turns drawing records into what a document view should show at a given playback
 * time. addDrawData and addDrawDataLocal fill a DrawDataStore. The two showDocDraw overloads then
 * take the target page's records up to that time: one queues them on a DocImageView's thread, the
 * other returns them as a JSONArray for a DocWebView. Each call drops what it emitted, so later
 * calls on the same page yield only newer records. A page change or backward seek resets this
 * state. Until setDrawRequestFinish is called, the web path fetches a per-page snapshot instead of
 * reading the store.
 */
package com.bokecc.sdk.mobile.live.replay.doc;

import android.util.Log;

import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDrawData;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.sdk.mobile.live.widget.DocImageView;
import com.bokecc.sdk.mobile.live.widget.DocWebView;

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
 * 回放涂鸦管理类
 */
public class DrawManager {
    private static DrawManager instance;
    /**
     * Set only by setDrawRequestFinish; while it is false, chooseDraws fetches snapshots instead
     * of reading the store.
     */
    private boolean requestFinished = false;
    private DrawDataStore dataStore;
    /**
     * Working list for currentPage, oldest first, holding the records not yet emitted; null means
     * the next call reads the page again.
     */
    private List<ReplayDrawData> currentDraws;
    /**
     * Filled by setParams; only the userid entry is read, for the snapshot request.
     */
    private Map<String, String> params = new HashMap<>();
    /**
     * 当前页码
     */
    private int currentPage = -1;
    /**
     * 上一次播放的时间
     */
    private long lastTime = 0;

    /**
     * Clear markers not yet emitted since the last reset, in time order; entries are removed as
     * the scan passes them.
     */
    private List<ReplayDrawData> pendingDraws;
    /**
     * Every clear marker seen by addDrawData, kept sorted by time so the scan in showDocDraw can
     * stop at the first later one.
     */
    private List<ReplayDrawData> clearMarkers = new ArrayList<>();

    /**
     * Both read helpers get a new sorted copy from the store, so removals from currentDraws leave
     * the stored records intact.
     */
    private List<ReplayDrawData> readCachedDraws(int page, boolean isSnap) {
        return this.dataStore.readDrawFromMemCache(page);
    }

    private List<ReplayDrawData> readDraws(int page) {
        return this.dataStore.readData(page);
    }


    /**
     * Lazily created with double-checked locking; after release, the next call builds a new
     * instance with empty state.
     */
    public static DrawManager get() {
        if (instance == null) {
            synchronized (DrawManager.class) {
                if (instance == null) {
                    instance = new DrawManager();
                }
            }
        }

        return instance;
    }

    private DrawManager() {
        dataStore = new DrawDataStore();

    }

    /**
     * 解析涂鸦信息并加入缓存
     *
     * @param dataArray
     *            JSONArray对象
     * @throws JSONException
     */
    public void addDrawData(JSONArray dataArray) throws JSONException {
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject o = dataArray.getJSONObject(i);
            ReplayDrawData replayDrawData = new ReplayDrawData(o);

            // 如果是涂鸦清除操作，则记录
            String data = replayDrawData.getData();
            // A record counts as a clear marker when its data text contains this exact fragment,
            // spacing included, and it is still stored below as an ordinary record.
            if (data.contains("{ \"docid\" : \"\", \"page\" : 0, \"type\" : 8 }")) {
                clearMarkers.add(replayDrawData);
                if (clearMarkers != null && clearMarkers.size() > 1) {
                    // Sorting again after each insert keeps clearMarkers in time order whatever
                    // order the input arrives in.
                    Collections.sort(clearMarkers,new Comparator<ReplayDrawData>() {
                        @Override
                        public int compare(ReplayDrawData pathData, ReplayDrawData pathData1) {
                            return pathData.time - pathData1.time;
                        }
                    });
                }
            }

            dataStore.addData(replayDrawData);
        }
    }

    /**
     * 给本地录制回放接口添加涂鸦数据
     *
     * @param drawDatas
     *            涂鸦ReplayDrawData对象
     */
    public void addDrawDataLocal(List<ReplayDrawData> drawDatas) {
        // Replaces everything cached, including records from addDrawData. Clear markers are
        // neither reset nor filled here. The page read before the data came is read again on the
        // next showDocDraw.
        dataStore.clear();
        currentDraws = null;

        for (int i = 0; i < drawDatas.size(); i++) {
            dataStore.addData(drawDatas.get(i), true);
        }
    }

    /**
     * Drops the singleton and empties the collections; clearMarkers and pendingDraws become null,
     * and callers reach a fresh manager through get().
     */
    public void release() {
        instance = null;
        if (this.dataStore != null) {
            this.dataStore.clear();
        }

        if (this.currentDraws != null) {
            this.currentDraws.clear();
        }

        if (params != null) {
            params.clear();
        }

        if (clearMarkers != null) {
            clearMarkers.clear();
            clearMarkers = null;
        }

        if (pendingDraws != null) {
            pendingDraws.clear();
            pendingDraws = null;
        }
    }

    public void setDrawRequestFinish() {
        this.requestFinished = true;
        ELog.i("DrawManager", "setDrawRequestFinish");
    }

    /**
     * Copies the entries, so later changes to the caller's map have no effect here.
     */
    public void setParams(Map<String, String> params) {
        this.params.clear();
        this.params.putAll(params);
    }

    public void showDocDraw(final DocImageView docImageView, long cTime,
                            final int aimPage, final boolean isFastSeek) {

        if (docImageView == null) {
            return;
        }

        // Dropping currentDraws makes getDrawsForPage read the whole page again, and clearing the
        // view lets those records redraw from scratch.
        if (currentPage != aimPage || cTime < lastTime) {
            // 页面有跳转时或回溯时重置状态
            currentDraws = null;
            docImageView.clearDrawInfo();
        }

        lastTime = cTime;

        currentDraws = getDrawsForPage(aimPage);
        if (currentDraws == null) {
            return;
        }

        // 在主线程中去绘图
        final long time = cTime;
        // The runnable removes consumed records from this list, which is the same object as
        // currentDraws unless a later call has replaced it.
        final List<ReplayDrawData> draws = this.currentDraws;
        docImageView.post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the view's thread; the class lock keeps two of these consuming
                // loops from running at once.
                synchronized (DrawManager.class) {
                    Iterator<ReplayDrawData> iter = draws.iterator();

                    while (iter.hasNext()) {
                        ReplayDrawData draw = iter.next();
                        // A null entry or the first record later than time ends the scan; because
                        // the list is sorted by time, every record after it is later too.
                        if (draw == null) {
                            break;
                        }

                        // 判断将时间进行对比
                        if (draw.getTime() > time) {
                            break;
                        }

                        try {
                            // 把点线信息加入队列
                            docImageView.addDrawPath(new JSONObject(draw
                                    .getData()));
                        } catch (JSONException e) {
                            Log.e("DrawManager", e.getLocalizedMessage());
                        }

                        // Removed even when parsing failed, so a bad record is not tried again on
                        // the next call.
                        iter.remove();
                    }

                    // 绘画
                    docImageView.showDrawPath(isFastSeek);
                }
            }
        });

    }


    /**
     * Makes the same choice as getDrawsForPage, but from a different source: the store once
     * requestFinished is set, otherwise a snapshot request whose result is awaited here. Snapshot
     * results are not cached, so each page change before the flag is set requests again.
     */
    private List<ReplayDrawData> chooseDraws(String docId,String recordId,int page) {
        List<ReplayDrawData> docDraws = null;
        // 接口数据返回前请求快照，返回后读取缓存中的数据
        if (requestFinished) {
            if (page != currentPage) {
                docDraws = readDraws(page);
            } else {
                if (currentDraws == null) {
                    docDraws = readDraws(page);
                } else {
                    docDraws = currentDraws;
                }
            }
        } else {
            if (page != currentPage) {
                docDraws = fetchSnapshotDraws(docId, page, recordId);
            } else {
                if (currentDraws == null) {
                    docDraws = fetchSnapshotDraws(docId, page, recordId);
                } else {
                    docDraws = currentDraws;
                }
            }
        }


        // Updated only after the choice, so the comparisons above still saw the previous page.
        currentPage = page;

        return docDraws;
    }

    public JSONArray showDocDraw(final DocWebView docWebView, String docId, String recordId,long cTime,
                                 final int aimPage, int pageChangeTime) {
        if (docWebView == null) {
            return null;
        }

        if (currentPage != aimPage || cTime < lastTime) {
            // 页面有跳转时或回溯时重置状态
            if (cTime < lastTime) {
                ELog.d("DrawManager",
                        "showDocDraw page back: current page:" + currentPage
                                + " aim page:" + aimPage);
            } else {
                ELog.d("DrawManager",
                        "showDocDraw page forward：current page:" + currentPage
                                + " aim page:" + aimPage);
            }

            // 重新载入清除画布标记
            if (clearMarkers != null && clearMarkers.size() > 0) {
                // On a reset every clear marker becomes pending again, because earlier passes
                // removed the ones already emitted.
                if (pendingDraws != null) {
                    pendingDraws.clear();
                }
                pendingDraws = new ArrayList<>();
                pendingDraws.addAll(clearMarkers);
            }

            currentDraws = null;
        }

        lastTime = cTime;
        // 选择数据源
        currentDraws = chooseDraws(docId, recordId, aimPage);
        if (currentDraws == null) {
            return null;
        }

        JSONArray drawPaths = new JSONArray();
        List<ReplayDrawData> processedDraws = new ArrayList<>();
        List<ReplayDrawData> draws = this.currentDraws;

        // 尚未载入清除画布标记时载入
        if (pendingDraws == null && clearMarkers != null
                && clearMarkers.size() > 0) {
            pendingDraws = new ArrayList<>();
            pendingDraws.addAll(clearMarkers);
        }

        // 取出当前时间之前的清除标记，保留最后一个
        ReplayDrawData pendingDraw = null;
        // With markers at 30 and 50 and cTime 60, both are removed and only the marker at 50 is
        // kept for output; the one at 30 is dropped.
        if (pendingDraws != null && pendingDraws.size() > 0) {
            Iterator<ReplayDrawData> pendingIterator = pendingDraws.iterator();
            while (pendingIterator.hasNext()) {
                ReplayDrawData d = pendingIterator.next();
                if (d.getTime() <= cTime) {
                    pendingIterator.remove();
                    pendingDraw = d;
                } else {
                    break;
                }
            }
        }
        try {
            // Time of the last emitted draw; starting at 0 lets a marker earlier than the first
            // draw go out ahead of it.
            int previousTime = 0;
            for (ReplayDrawData draw : draws) {
                int drawTime = draw.getTime();
                // Example with the marker at 50 and draws at 40, 55, 70, cTime 60: the output is
                // 40, the marker, then 55, because 40 ≤ 50 < 55. The draw at 70 stops the loop. A
                // marker still pending at that point, or after the last draw, is added last.
                if (drawTime > cTime) {
                    if (pendingDraw != null) {
                        try {
                            JSONObject pDrawPath = new JSONObject();
                            pDrawPath.put("id", pendingDraw.getId());
                            pDrawPath.put("time", pendingDraw.getTime());
                            pDrawPath.put("data", pendingDraw.getData());
                            pDrawPath.put("pageNum", pendingDraw.getPageNum());
                            pDrawPath.put("drawData",
                                    pendingDraw.getDrawData());
                            drawPaths.put(pDrawPath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        pendingDraw = null;
                    }

                    break;
                } else {
                    if (pendingDraw != null) {
                        if (previousTime <= pendingDraw.getTime()
                                && pendingDraw.getTime() < drawTime) {
                            JSONObject pDrawPath = new JSONObject();
                            pDrawPath.put("id", pendingDraw.getId());
                            pDrawPath.put("time", pendingDraw.getTime());
                            pDrawPath.put("data", pendingDraw.getData());
                            pDrawPath.put("pageNum", pendingDraw.getPageNum());
                            pDrawPath.put("drawData",
                                    pendingDraw.getDrawData());
                            drawPaths.put(pDrawPath);
                            pendingDraw = null;
                        }
                    }

                    // Collected for removal after the loop, since removing inside the for-each
                    // would break the iteration.
                    processedDraws.add(draw);

                    JSONObject drawPath = new JSONObject();
                    drawPath.put("id", draw.getId());
                    drawPath.put("time", draw.getTime());
                    drawPath.put("data", draw.getData());
                    drawPath.put("pageNum", draw.getPageNum());
                    drawPath.put("drawData", draw.getDrawData());
                    drawPaths.put(drawPath);
                    previousTime = drawTime;
                }
            }
            // Also covers an empty page and a marker later than every emitted draw.
            if (pendingDraw != null) {
                JSONObject pDrawPath = new JSONObject();
                pDrawPath.put("id", pendingDraw.getId());
                pDrawPath.put("time", pendingDraw.getTime());
                pDrawPath.put("data", pendingDraw.getData());
                pDrawPath.put("pageNum", pendingDraw.getPageNum());
                pDrawPath.put("drawData", pendingDraw.getDrawData());
                drawPaths.put(pDrawPath);
            }

        } catch (JSONException e) {
            // A JSON error ends the pass early; the records already emitted are still removed
            // below.
            ELog.e("DrawManager",String.format("showDocDraw:%s",e.toString()));
        }

        // Leaves only records later than cTime, so the next call on this page emits just the newer
        // ones.
        draws.removeAll(processedDraws);

        return drawPaths;
    }


    /**
     * Keeps the working list while the page is unchanged and the list is present, rereads the
     * store otherwise, and records aimPage as current.
     */
    private List<ReplayDrawData> getDrawsForPage(int aimPage) {
        List<ReplayDrawData> docDraws = null;
        if (aimPage != currentPage) {
            docDraws = readCachedDraws(aimPage, true);
        } else {
            if (currentDraws == null) {
                docDraws = readCachedDraws(aimPage, true);
            } else {
                docDraws = currentDraws;
            }
        }

        currentPage = aimPage;

        return docDraws;
    }


    /**
     * Builds the query from userid, docid, currentpage and recordid, and returns an empty list
     * when the request yields null or the response fails to parse.
     */
    private List<ReplayDrawData> fetchSnapshotDraws(String docId, int page,
                                                    String recordId) {
        List<ReplayDrawData> draws = new ArrayList<>();
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("userid", this.params.get("userid"));
        paramsMap.put("docid", docId);
        paramsMap.put("currentpage", String.valueOf(page));
        paramsMap.put("recordid", recordId);
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://view.live-replay.example/api/view/replay/v2/draw/snapshot?");
        urlBuilder.append(HttpUtil.createQueryString(paramsMap));
        String replayDrawUrl = urlBuilder.toString();
        ELog.i("DrawManager", "[-->start<--] request data:" + replayDrawUrl);

        String replayDrawResult = DWHttpRequest.retrieve(replayDrawUrl, 3000);

        if (replayDrawResult != null) {
            ELog.i("DrawManager", "[-->end<--] request snap draw finished");
        } else {
            ELog.i("DrawManager", "[-->end<--] request snap draw data failed:"
                    + replayDrawUrl);
            return draws;
        }

        try {
            draws = parseSnapshotDraws(replayDrawResult);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return draws;
    }

    /**
     * Expects success to be true and a datas.meta.draw array. Each missing level logs and yields
     * an empty list. A missing success key throws JSONException, which fetchSnapshotDraws catches.
     */
    private List<ReplayDrawData> parseSnapshotDraws(String result)
            throws JSONException {
        List<ReplayDrawData> draws = new ArrayList<>();

        JSONObject jsonObject = new JSONObject(result);
        boolean success = jsonObject.getBoolean("success");
        if (!success) {
            ELog.e("DrawManager",
                    "parse replay snap data failed . success = false");
            return draws;
        }

        JSONObject datas = jsonObject.has("datas") ? jsonObject
                .getJSONObject("datas") : null;
        if (datas == null) {
            ELog.e("DrawManager", "pars snapshotInfo has failed: datas == null? "
                    + (datas == null));
            return draws;
        }

        JSONObject meta = datas.has("meta") ? datas.getJSONObject("meta")
                : null;
        if (meta == null) {
            ELog.e("DrawManager", "pars snapshotInfo has failed: meta == null? "
                    + (meta == null));
            return draws;
        }

        JSONArray drawsArray = meta.has("draw") ? meta.getJSONArray("draw")
                : null;
        if (drawsArray == null) {
            ELog.e("DrawManager",
                    "pars snapshotInfo has failed: draws == null? "
                            + (drawsArray == null));
            return draws;
        }

        for (int i = 0; i < drawsArray.length(); i++) {
            JSONObject obj = drawsArray.getJSONObject(i);
            ReplayDrawData drawData = new ReplayDrawData(obj);
            draws.add(drawData);
        }

        // Sorted by time because the emitting loops stop at the first record later than the
        // playback time.
        Collections.sort(draws, new Comparator<ReplayDrawData>() {
            @Override
            public int compare(ReplayDrawData pathData, ReplayDrawData pathData1) {
                return pathData.time - pathData1.time;
            }
        });

        return draws;
    }
}
