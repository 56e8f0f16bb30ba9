/*
 * Collects session events (join, heartbeat, pusher, play) as flat key-value maps and hands them to
 * CCLogManager. One lazily created instance holds the state every map repeats: the version from
 * init, room, app and scene type from setBaseData, and the viewer id from a successful login
 * reply. Most report methods post their work to a main-thread Handler. Heartbeat and play reports
 * first resolve the player address to IPs on a one-thread executor, then return to that Handler,
 * which logs them. Turning isReport off stops new reports, but pusher failures still move the
 * retry counter and timer.
 */
package com.bokecc.sdk.mobile.live.util.report;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.bokecc.common.application.ApplicationData;
import com.bokecc.common.log.CCLogManager;
import com.bokecc.sdk.mobile.live.DWLive;
import com.bokecc.sdk.mobile.live.logging.ELog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportLogUtils {
    private static ReportLogUtils instance;
    /**
     * One worker thread, so the DNS lookups from getIp run one at a time in the order they were
     * submitted.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    private String userId;
    private String roomId;
    private String appId;
    private String appVersion;
    private long loginStartTime;
    private long connectStartTime;
    /**
     * Counts pusher failures since the last destroy. Each failure code raises it before the pusher
     * map is built, so the first failure reports retry 1.
     */
    private int retryCount;
    /**
     * A value of 0 makes heartbeat and play maps also carry is_low_delay; it is set by
     * setBaseData.
     */
    private int sceneType;
    private final String logTag = ReportLogUtils.class.getSimpleName();
    public static ReportLogUtils getInstance() {
        // Created on the first call and returned unchanged on every later one.
        if (instance == null) {
            instance = new ReportLogUtils();
        }
        return instance;
    }
    /**
     * When false, heartbeat, play, join and pusher reports return before building a map. Login and
     * login-error still post their runnables, but they end in reportJoin, which checks the flag
     * again.
     */
    public boolean isReport = true;
    public boolean isNeedReportFirst = false;
    /**
     * Bound to the main looper, so the runnables posted by the report methods and the logging of
     * resolved maps all happen on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 1: heartbeat report, 3: start-play report
            switch (msg.what) {
                case 1:
                case 3:
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
                    // By now the map carries nodeip from getIp; any other what value falls through
                    // the switch and nothing is logged.
                    CCLogManager.getInstance().log(map);
                    break;
            }
        }
    };
    private ReportLogUtils() {

    }

    public void destroy() {
        // Only identity and retry state are reset; appVersion, sceneType and both start times keep
        // their values until set again.
        this.roomId = null;
        this.userId = null;
        this.appId = null;
        this.retryCount = 0;
        this.isNeedReportFirst = false;
    }

    /**
     * Resolves address on the executor thread, stores the results as a comma-separated nodeip
     * string in map, and sends the map to handler with the given what. An unresolvable host leaves
     * the array empty, so nodeip becomes "" and the report is still logged. Example: results A and
     * B give "A,B".
     */
    public void getIp(final String address, final HashMap<String, Object> map, final int what) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                InetAddress[] addresses = new InetAddress[0];
                try {
                    addresses = InetAddress.getAllByName(address);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }

                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < addresses.length; i++) {
                    if (i != 0) {
                        buffer.append(",");
                    }
                    buffer.append(addresses[i].getHostAddress());
                }
                String ips = buffer.toString();
                Message message = handler.obtainMessage(what);
                map.put("nodeip", ips);
                message.obj = map;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Should run before any report, so that appVersion fills appVer and ver and CCLogManager is
     * set up with the business code "2001" and this version.
     */
    public void init(String appVersion, Application application) {
        this.appVersion = appVersion;
        Versions.name(application);
        ApplicationData.getInstance().init(application);
        CCLogManager.getInstance().init("2001", this.appVersion);
    }

    public boolean isNeedReportFirst() {
        return isNeedReportFirst;
    }

    /**
     * The map is built when the posted runnable runs on the main thread, so roomId and sceneType
     * are read then, not at the call. heartinter is always sent as 60.
     */
    public void reportHeartbeat(final String playAddress, final long blockDuration,
                                final long blockTimes, final int num, final int isPlaying,
                                final long duration, final String html) {
        if (!isReport)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> map = buildBaseParams();
                map.put("event", Event.HEARTBEAT);
                map.put("code", Code.SUCCESS);
                map.put("roomid", roomId);
                map.put("liveid", roomId);
                map.put("cdn", playAddress);
                map.put("heartinter", 60);
                map.put("blockduration", blockDuration);
                map.put("blocktimes", blockTimes);
                map.put("num", num);
                map.put("playerstatus", isPlaying);
                map.put("livestarttime", duration);
                map.put("scene_type", sceneType);
                if (sceneType == 0) {
                    // A room delay time of 0 gives is_low_delay 0; any other value gives 1.
                    boolean isLowDelay = DWLive.getInstance().getRoomInfo().getDelayTime() != 0;
                    map.put("is_low_delay", isLowDelay ? 1 : 0);
                }
                map.put("data", buildDataJson(html));
                // what 1 routes the map to the heartbeat branch of handler once nodeip is filled
                // in.
                getIp(playAddress, map, 1);
            }
        });
    }

    /**
     * Reports only failures. Empty html, or a result other than "OK", sends a FAIL play report
     * with an empty address and zero retry and duration. A reply with result "OK" reports nothing,
     * and a parse error or missing result key only prints the stack trace.
     */
    public void reportLiveStartPlay(String html) {
        if (TextUtils.isEmpty(html)) {
            reportStartPlay(Code.FAIL, "", 0, 0, "");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(html);
                String result = jsonObject.getString("result");
                if (!"OK".equals(result)) {
                    reportStartPlay(Code.FAIL, "", 0, 0, "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the main thread. A reply with success true stores datas.viewer.id as userId before
     * the base info goes to CCLogManager, so later maps carry the viewer. success false maps the
     * password-error message to PASSWORD_ERROR and any other msg to FAIL. Any parse error,
     * including a missing msg key, is only logged through ELog.
     */
    public void reportLogin(final String json) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (TextUtils.isEmpty(json)) {
                        getInstance().reportJoin(Code.FAIL, "result is null");
                    }
                    JSONObject jsonObject = new JSONObject(json);
                    boolean success = jsonObject.getBoolean("success");
                    String message = jsonObject.getString("msg");
                    if (success) {
                        jsonObject = new JSONObject(json);
                        userId = jsonObject.getJSONObject("datas").getJSONObject("viewer").getString("id");
                    }
                    CCLogManager.getInstance().setBaseInfo(buildBaseParams());
                    if (!success) {
                        if (message.equals("密码错误")) {
                            getInstance().reportJoin(Code.PASSWORD_ERROR, message);
                        } else {
                            getInstance().reportJoin(Code.FAIL, message);
                        }
                    } else {
                        getInstance().reportJoin(Code.SUCCESS, "");
                        isNeedReportFirst = false;
                    }
                } catch (Exception e) {
                    ELog.e(logTag, String.format("reportLogin Exception:%s", e.toString()));
                }
            }
        });
    }

    /**
     * Posted so the join report runs on the same thread as reportLogin's runnables.
     */
    public void reportLoginError(final String errorMessage) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                getInstance().reportJoin(Code.FAIL, errorMessage);
            }
        });
    }

    /**
     * Runs on the caller's thread and logs synchronously. For SOCKET_RECONNECT_FAIL or FAIL it
     * restarts the connect timer and bumps retryCount before the isReport check, so counting goes
     * on while reporting is off.
     */
    public void reportPusher(final int code, final String html) {
        if (code == Code.SOCKET_RECONNECT_FAIL || code == Code.FAIL) {
            startConnect();
            retryConnect();
        }
        if (!isReport)
            return;
        HashMap<String, Object> map = buildBaseParams();
        map.put("event", Event.PUSHER);
        map.put("code", code);
        map.put("retry", retryCount);
        map.put("data", buildDataJson(html));
        // et is the time since connectStartTime. After a failure code the timer was just reset
        // above, so et is close to 0.
        map.put("et", System.currentTimeMillis() - connectStartTime);
        map.put("roomid", roomId);
        map.put("liveid", roomId);
        map.put("scene_type", sceneType);

        CCLogManager.getInstance().log(map);
    }

    /**
     * Replay counterpart of reportLiveStartPlay. Empty html or success false sends a FAIL play
     * report. success true reports nothing, and a parse error or missing success key only prints
     * the stack trace.
     */
    public void reportReplayStartPlay(String html) {
        if (TextUtils.isEmpty(html)) {
            reportStartPlay(Code.FAIL, "", 0, 0, "");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(html);
                boolean success = jsonObject.getBoolean("success");
                if (!success) {
                    reportStartPlay(Code.FAIL, "", 0, 0, "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The retryCount parameter shadows the field, so the play map carries the caller's count, not
     * the pusher retries; duration goes out unchanged as et.
     */
    public void reportStartPlay(final int code, final String playAddress, final int retryCount,
                                final long duration, final String html) {
        if (!isReport)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> map = buildBaseParams();
                map.put("event", Event.PLAY);
                map.put("code", code);
                map.put("cdn", playAddress);
                map.put("retry", retryCount);
                map.put("et", duration);
                map.put("roomid", roomId);
                map.put("liveid", roomId);
                map.put("data", buildDataJson(html));
                map.put("scene_type", sceneType);
                if (sceneType == 0) {
                    boolean isLowDelay = DWLive.getInstance().getRoomInfo().getDelayTime() != 0;
                    map.put("is_low_delay", isLowDelay ? 1 : 0);
                }
                // what 3 sends the map to handler's start-play branch after the IP lookup.
                getIp(playAddress, map, 3);
            }
        });
    }

    public void retryConnect() {
        retryCount++;
    }

    /**
     * Also pushes fresh base info to CCLogManager. userId is whatever the last login left, or null
     * after destroy.
     */
    public void setBaseData(String roomId, String appId, int sceneType) {
        this.roomId = roomId;
        this.appId = appId;
        this.sceneType = sceneType;
        CCLogManager.getInstance().setBaseInfo(buildBaseParams());
    }

    public void setNeedReportFirst(boolean isReport) {
        this.isNeedReportFirst = isReport;
    }

    public void startConnect() {
        connectStartTime = System.currentTimeMillis();
    }

    /**
     * Start time for the join et. reportJoin sets it back to 0, so a second join without a new
     * startLogin reports the current epoch milliseconds as et.
     */
    public void startLogin() {
        this.loginStartTime = System.currentTimeMillis();
    }

    /**
     * 构建日志的基础信息
     * @return HashMap<String, Object>
     */
    private HashMap<String, Object> buildBaseParams() {
        // A new map for each report, so event fields added by one report never reach another.
        // Values are null until init, setBaseData or login has set them.
        HashMap<String, Object> baseMap = new HashMap<String, Object>();
        baseMap.put("appVer", this.appVersion);
        baseMap.put("ver", this.appVersion);
        baseMap.put("business", "2001");
        baseMap.put("userid", userId);
        baseMap.put("appid", appId);
        return baseMap;
    }

    /**
     * 构建日志内容
     */
    private String buildDataJson(String html) {
        // Returns null only if building the JSON throws. html is nested under data only when
        // non-empty, and time is always the current epoch milliseconds; html "x" gives data "x"
        // plus that time.
        String data = null;
        try {
            JSONObject jsonObject = new JSONObject();
            if (!TextUtils.isEmpty(html)) {
                jsonObject.put("data", html);
            }
            jsonObject.put("time", System.currentTimeMillis());
            data = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Built on the main thread; et is measured from loginStartTime, which is cleared once the map
     * is logged.
     */
    private void reportJoin(final int code, final String html) {
        if (!isReport)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> map = buildBaseParams();
                map.put("event", Event.JOIN);
                map.put("code", code);
                map.put("roomid", roomId);
                map.put("et", System.currentTimeMillis() - loginStartTime);
                map.put("scene_type", sceneType);
                map.put("data", buildDataJson(html));
                CCLogManager.getInstance().log(map);
                loginStartTime = 0;
            }
        });
    }

    /**
     * 日志类型接口
     *
     */
    public interface Type {
        int LIVE = 0;
        int REPLAY = 1;
    }

    /**
     * 日志播放类型接口
     *
     */
    public interface PlayType {
        int AUDIO = 0;
        int VIDEO = 1;
    }

    /**
     * 日志上报类型接口
     *
     */
    public interface Event {
        String JOIN = "join";
        String HEARTBEAT = "heartbeat";
        String PUSHER = "pusher";
        String PLAY = "play";
        String PAGE = "page";
    }

    /**
     * 上报界别码接口
     *
     */
    public interface Code {
        // 失败
        int FAIL = 400;
        // 密码错误
        int PASSWORD_ERROR = 403;
        // 播放失败
        int PLAY_ERROR = 401;
        // Socket重连失败
        int SOCKET_RECONNECT_FAIL = 402;
        int SOCKET_FIVE_FAIL = 405;
        // 连接断开
        int SOCKET_DISCONNECTL = 404;
        // 成功
        int SUCCESS = 200;
    }
}
