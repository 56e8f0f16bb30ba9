/*
 * Connects a live session's practice (quiz) feature to a DWLiveListener. Three socket handlers
 * react to practice_publish, practice_close and practice_stop. Four HTTP calls fetch the current
 * practice, its statistics and its ranking, and submit an answer. Every request puts the viewer's
 * key in the query as sessionId and also passes "sessionId=<key>" as the third argument. Every
 * response is read as a success flag plus a datas string that is parsed again as JSON. Results
 * reach the listener on a socket, pool or plain background thread, never on the caller's thread.
 */
package com.bokecc.sdk.mobile.live.socket;

import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.DWLiveListener;
import com.bokecc.sdk.mobile.live.pojo.PracticeInfo;
import com.bokecc.sdk.mobile.live.pojo.PracticeRankInfo;
import com.bokecc.sdk.mobile.live.pojo.PracticeStatisInfo;
import com.bokecc.sdk.mobile.live.pojo.PracticeSubmitResultInfo;
import com.bokecc.sdk.mobile.live.pojo.Viewer;
import com.bokecc.sdk.mobile.live.pojo.ViewerRankInfo;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.sdk.mobile.live.util.ThreadPoolManager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketPracticeHandler {

    /**
     * Endpoint shared by the current-practice lookup and the publish handler; it is always passed
     * to HttpUtil.getUrl with true rather than a caller's SSL flag.
     */
    public static final String PRACTICE_INFO = "https://sdk-service.example/api/practice/info";

    /**
     * Runs on a new plain Thread rather than the shared pool. It sends an empty practiceId with
     * mark 1. The call returns at once if the listener is null, but viewer must be non-null
     * because it is read inside the thread.
     */
    public void getRealTimePractice(final DWLiveListener dwLiveListener, final Viewer viewer) {
        if (dwLiveListener == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("sessionId", viewer.getKey());
                    params.put("practiceId", "");
                    params.put("mark", "1");

                    // retrieveHeader is used rather than retrieve because the response's date
                    // value is needed as the reference time for the practice.
                    DWHttpRequest.Response response = DWHttpRequest.retrieveHeader(HttpUtil.getUrl(PRACTICE_INFO, true) + "?"
                            + HttpUtil.createQueryString(params), 5000, "sessionId=" + viewer.getKey());
                    if (response == null) {
                        return;
                    }

                    // Stays 0 if the date cannot be parsed, so serverTime is then 0. The publish
                    // handler instead falls back to local device time.
                    long date = 0;
                    // Locale.ENGLISH is needed because the pattern's weekday and month names are
                    // English abbreviations; under a non-English default locale the parse would
                    // fail.
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                    try {
                        date = sdf.parse(response.date).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // A success value of false is not an error here: practiceInfo stays null and
                    // the listener is still called with null.
                    JSONObject resultObj = new JSONObject(response.result);
                    PracticeInfo practiceInfo = null;
                    if (resultObj.getBoolean("success")) {
                        // datas is read as a string and then parsed into its own object.
                        JSONObject dataObj = new JSONObject(resultObj.getString("datas"));
                        int isExist = dataObj.getInt("isExist");
                        practiceInfo = new PracticeInfo();
                        practiceInfo.setIsExist(isExist);
                        // When isExist is anything but 1, the listener gets an info object with
                        // only isExist set, and no data or server time.
                        if (isExist == 1) {
                            practiceInfo.setData(dataObj.getJSONObject("practice"));
                            practiceInfo.setServerTime(date);
                        }
                    }
                    // Runs on the background thread. A null response returns earlier without any
                    // callback.
                    dwLiveListener.onPracticePublish(practiceInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The push carries only practiceId. Full details are fetched over HTTP inside the socket
     * callback, which blocks that callback for up to the 5000 ms timeout. Parse errors are only
     * printed.
     */
    public void registPracticePublishListener(final DWLiveListener dwLiveListener, Socket socket, final Viewer viewer) {
        // Nothing is registered if the listener or socket is null. viewer is not checked here but
        // is read on every event.
        if (dwLiveListener == null || socket == null) {
            return;
        }
        socket.on("practice_publish", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    // args[0] goes through toString, so the payload may arrive either as a JSON
                    // string or as a JSON object.
                    JSONObject data = new JSONObject(args[0].toString());
                    String practiceId = data.getString("practiceId");
                    Map<String, String> params = new HashMap<>();
                    params.put("sessionId", viewer.getKey());
                    params.put("practiceId", practiceId);

                    // Local time is the fallback if the response's date value fails to parse
                    // below.
                    long date = System.currentTimeMillis();
                    DWHttpRequest.Response response = DWHttpRequest.retrieveHeader(HttpUtil.getUrl(PRACTICE_INFO, true) + "?"
                            + HttpUtil.createQueryString(params), 5000, "sessionId=" + viewer.getKey());
                    if (response == null) {
                        return;
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                    try {
                        date = sdf.parse(response.date).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    JSONObject resultObj = new JSONObject(response.result);
                    if (resultObj.getBoolean("success")) {
                        JSONObject dataObj = new JSONObject(resultObj.getString("datas"));
                        int isExist = dataObj.getInt("isExist");
                        // Unlike getRealTimePractice, nothing is delivered when success is false
                        // or isExist is not 1.
                        if (isExist == 1) {
                            JSONObject practice = dataObj.getJSONObject("practice");
                            // The info object is built from the practice JSON itself, and then
                            // isExist and the server time are added.
                            PracticeInfo practiceInfo = new PracticeInfo(practice);
                            practiceInfo.setIsExist(isExist);
                            practiceInfo.setServerTime(date);
                            dwLiveListener.onPracticePublish(practiceInfo);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches answer statistics for one practice on the shared thread pool. The result goes to
     * onPracticStatis only when the response is non-null, success is true and datas holds a
     * practice object.
     */
    public void getPracticeStatis(final Viewer viewer, final DWLiveListener dwLiveListener, final String practiceId) {
        if (dwLiveListener == null || viewer == null) {
            return;
        }
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("practiceId", practiceId);
                params.put("sessionId", viewer.getKey());
                String result = DWHttpRequest.retrieve(
                        HttpUtil.getUrl("https://sdk-service.example/api/practice/statis", true) + "?"
                                + HttpUtil.createQueryString(params), 5000, "sessionId=" + viewer.getKey());
                if (result == null) {
                    return;
                }
                try {
                    JSONObject resultObject = new JSONObject(result);
                    if (resultObject.getBoolean("success")) {
                        JSONObject datasObject = new JSONObject(resultObject.getString("datas"));
                        JSONObject practiceObject = datasObject.getJSONObject("practice");
                        PracticeStatisInfo practiceStatisInfo = new PracticeStatisInfo(practiceObject);
                        // Called on the pool thread.
                        dwLiveListener.onPracticStatis(practiceStatisInfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Hands this runnable to ThreadPoolManager.cancel once parsing and delivery are
                // done, or after a JSON error has been printed.
                ThreadPoolManager.getInstance().cancel(this);
            }
        });
    }

    /**
     * Same request pattern as getPracticeStatis, but the ranking endpoint is built from an http
     * form of the URL before HttpUtil.getUrl is applied.
     */
    public void getPracticeRanking(final Viewer viewer, final DWLiveListener dwLiveListener, final String practiceId) {
        if (dwLiveListener == null || viewer == null) {
            return;
        }
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("practiceId", practiceId);
                params.put("sessionId", viewer.getKey());
                String result = DWHttpRequest.retrieve(
                        HttpUtil.getUrl("http://sdk-service.example/api/practice/ranking", true) + "?"
                                + HttpUtil.createQueryString(params), 5000, "sessionId=" + viewer.getKey());
                if (result == null) {
                    return;
                }
                try {
                    JSONObject resultObject = new JSONObject(result);
                    if (resultObject.getBoolean("success")) {
                        JSONObject datasObject = new JSONObject(resultObject.getString("datas"));
                        JSONObject practiceObject = datasObject.getJSONObject("practice");

                        // The id comes from the server response, not from the practiceId argument.
                        String practiceIdLocal = practiceObject.getString("id");
                        PracticeRankInfo practiceRankInfo = new PracticeRankInfo(practiceIdLocal);
                        JSONArray rankInfoArray = practiceObject.getJSONArray("ranking");
                        // Entries keep the server's order. Each entry needs viewerId, viewerName
                        // and an int costTime, or the JSONException drops the whole ranking. For
                        // example, two entries add two ViewerRankInfo objects, first one first.
                        for (int i = 0; i < rankInfoArray.length(); i++) {
                            JSONObject rankingInfoObject = rankInfoArray.getJSONObject(i);
                            String viewerId = rankingInfoObject.getString("viewerId");
                            String viewerName = rankingInfoObject.getString("viewerName");
                            int costTime  = rankingInfoObject.getInt("costTime");
                            ViewerRankInfo viewerRankInfo = new ViewerRankInfo(viewerId, viewerName, costTime);
                            practiceRankInfo.addRandkInfo(viewerRankInfo);
                        }
                        dwLiveListener.onPracticRanking(practiceRankInfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ThreadPoolManager.getInstance().cancel(this);
            }
        });
    }

    /**
     * Forwards only the practiceId from a practice_close push. There is no HTTP call, so the
     * socket callback returns quickly.
     */
    public void registPracticeCloseListener(final DWLiveListener dwLiveListener, Socket socket) {
        if (dwLiveListener == null || socket == null) {
            return;
        }
        socket.on("practice_close", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                try {
                    JSONObject data = new JSONObject(args[0].toString());
                    String practiceId = data.getString("practiceId");
                    dwLiveListener.onPracticeClose(practiceId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the chosen options on the shared pool and passes the graded result to
     * onPracticeSubmitResult. options must be non-null because toString is called on it.
     */
    public void submitPractice(final Viewer viewer, final DWLiveListener dwLiveListener, final String practiceId, final ArrayList<String> options){
        if (dwLiveListener == null || viewer == null) {
            return;
        }
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // ArrayList.toString gives "[A, B]". The brackets are cut and all spaces removed,
                // so the value sent is "A,B". "[A]" becomes "A", and an empty list, "[]" of length
                // 2, becomes "". Spaces inside an option value are stripped too, so "A B" becomes
                // "AB".
                String optionStr = options.toString();
                if (optionStr.length() > 2){
                    optionStr = optionStr.substring(1,optionStr.length() - 1);
                }else{
                    optionStr = "";
                }
                optionStr = optionStr.replaceAll(" ", "");

                Map<String, String> params = new HashMap<String, String>();
                params.put("practiceId", practiceId);
                params.put("sessionId", viewer.getKey());
                // The joined options travel as a query parameter alongside practiceId and the
                // session key.
                params.put("options", optionStr);
                String result = DWHttpRequest.retrieve(
                        HttpUtil.getUrl("https://sdk-service.example/api/practice/submit", true) + "?"
                                + HttpUtil.createQueryString(params), 5000, "sessionId=" + viewer.getKey());
                if (result == null) {
                    return;
                }
                try {
                    JSONObject resultObject = new JSONObject(result);
                    if (resultObject.getBoolean("success")) {
                        JSONObject datasObject = new JSONObject(resultObject.getString("datas"));
                        JSONObject practiceObject = datasObject.getJSONObject("practice");
                        PracticeSubmitResultInfo submitResultInfo = new PracticeSubmitResultInfo(practiceObject);
                        dwLiveListener.onPracticeSubmitResult(submitResultInfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ThreadPoolManager.getInstance().cancel(this);
            }
        });
    }

    /**
     * Works like the close listener but for practice_stop, calling onPracticeStop with the pushed
     * practiceId.
     */
    public void registPracticeStopListener(final DWLiveListener dwLiveListener, Socket socket) {
        if (dwLiveListener == null || socket == null) {
            return;
        }
        socket.on("practice_stop", new Emitter.Listener() {
            
            @Override
            public void call(Object... args) {
                try {
                    JSONObject data = new JSONObject(args[0].toString());
                    String practiceId = data.getString("practiceId");
                    dwLiveListener.onPracticeStop(practiceId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }    
}
