/*
 * Fetches replay playback info from a fixed HTTP endpoint on the socket.io EventThread and caches
 * the last successful raw response for one hour. fetchRePlayInfo builds a key from the three ids
 * and either serves a cached string younger than an hour or requests and parses a fresh one, then
 * reports through the callback. Only one cache entry is kept at a time, and cacheKey remembers the
 * key of the latest request for checkoutRePlayUrlTimeout.
 */
package com.bokecc.sdk.mobile.live.replay.net;

import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.replay.utils.JsonParser;
import com.bokecc.sdk.mobile.live.response.DWResponse;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import io.socket.thread.EventThread;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * URL管理类
 */
public class URLManager {
    private final static String TAG = URLManager.class.getSimpleName();
    /**
     * Lazily created singleton; release sets it to null, so the next getInstance builds a new
     * manager with empty caches.
     */
    public static URLManager instance = null;

    private Map<String, String> urlCache = new HashMap<String, String>();

    private Map<String, Long> urlTimes = new HashMap<String, Long>();

    /**
     * Set by each fetchRePlayInfo; while it is still null, checkoutRePlayUrlTimeout returns false.
     */
    private String cacheKey;

    private URLManager() {
    }

    /**
     * URL管理类单例
     * @return URLManager
     */
    public static URLManager getInstance() {
        if (instance == null) {
            synchronized (URLManager.class) {
                if (instance == null) {
                    instance = new URLManager();
                }
            }
        }
        return instance;
    }

    /**
     * 检测播放地址是否失效
     * @return
     */
    public boolean checkoutRePlayUrlTimeout() {
        if (null == cacheKey) {
            return false;
        }
        if (null != urlTimes) {
            Long oldTime = urlTimes.get(cacheKey);
            // The timeout is 60 * 60 * 1000 = 3,600,000 ms since the entry was cached; if no time
            // is stored for the key, the result is false.
            if (oldTime != null && System.currentTimeMillis() - oldTime > 60 * 60 * 1000) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取回放播放信息
     *
     * @param userId
     * @param liveId
     * @param recordId
     * @param callback
     */
    public void getRePlayInfo(final String userId, final String liveId, final String recordId,
                              final UrlCallback callback) {
        // The blocking HTTP call and the callback both run on the EventThread rather than on the
        // caller's thread.
        EventThread.exec(new Runnable() {
            @Override
            public void run() {
                fetchRePlayInfo(userId, liveId, recordId, callback);
            }
        });
    }

    /**
     * 销毁
     */
    public void release() {
        instance = null;
    }

    /**
     * 使用userId liveId recordId，获取回放所需的播放信息
     *
     * @param userId
     * @param liveId
     * @param recordId
     * @param callback
     */
    private void fetchRePlayInfo(String userId, String liveId, String recordId,
                                 UrlCallback callback) {
        String resultStr;
        DWResponse result;
        int rnd = new Random().nextInt(10000);

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("userid", userId);
        paramsMap.put("videoid", liveId);
        paramsMap.put("recordid", recordId);
        // The key is the map's toString of the three ids; the same keys inserted in the same order
        // iterate in the same order, so equal ids give equal keys.
        cacheKey = paramsMap.toString();

        resultStr = getCachedUrl(cacheKey);
        if (resultStr == null) {
            // The random number goes only into the request URL, after the key was taken, so it
            // never changes the cache key.
            paramsMap.put("rnd", rnd + "");
            String url = "https://view.replay.example/api/vod/v2/play/mobilesdk?" + HttpUtil.createQueryString(paramsMap);
            ELog.i(URLManager.class, "start get video replay info url:" + url);
            // Blocking request with a 10000 ms timeout; only a response that parses with code 2000
            // is cached, so failed requests are tried again on the next call.
            resultStr = DWHttpRequest.retrieve(url, 10000);
            result = JsonParser.parseRePlayInfoResult(resultStr);
            if (result != null && result.getCode() == 2000) {
                cacheUrl(cacheKey, resultStr);
            }
        } else {
            ELog.d(TAG, "getRePlayInfo result != null parse temp");
            result = JsonParser.parseRePlayInfoResult(resultStr);
        }
        // A null parse result becomes code 4000, so the callback always receives a response
        // object.
        if (result == null) {
            result = new DWResponse(4000, "data parse exception");
        }
        if (result.getCode() == 2000) {
            callback.onResultOk(result);
        } else {
            callback.onError(result);
        }
    }

    /**
     * 获取缓存的播放信息
     *
     * @param paramsStr
     * @return
     */
    private String getCachedUrl(String paramsStr) {
        String url = urlCache == null ? null : urlCache.get(paramsStr);
        Long oldTime;
        if (url == null) {
            return null;
        }
        if (urlTimes == null || (oldTime = urlTimes.get(paramsStr)) == null) {
            return null;
        }
        if (System.currentTimeMillis() - oldTime > 60 * 60 * 1000) {
            return null;
        }
        return url;
    }

    /**
     * 缓存播放信息
     *
     * @param cacheKey
     * @param result
     */
    private void cacheUrl(final String cacheKey, final String result) {
        if (urlTimes == null) {
            urlCache = new HashMap<String, String>();
        }
        if (urlTimes == null) {
            urlTimes = new HashMap<String, Long>();
        }
        // Clearing before the put keeps at most one cached entry, so requesting other ids evicts
        // the previous result.
        urlCache.clear();
        urlTimes.clear();
        urlCache.put(cacheKey, result);
        urlTimes.put(cacheKey, System.currentTimeMillis());
    }
}
