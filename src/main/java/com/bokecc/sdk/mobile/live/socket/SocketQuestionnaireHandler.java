/*
 * Handles questionnaires in a live session. Socket handlers react to publish, stop, external
 * publish and statistics events, and they fetch full details over HTTP when the push carries only
 * an id. Two direct calls submit answers and fetch the current questionnaire on the shared thread
 * pool. Detail and statistics responses use a success flag plus a datas string; when success is
 * false, errorCode is logged and nothing is delivered. The caller's sslEnabled flag selects the
 * URL form through HttpUtil.getUrl, and "sessionid=<key>" is passed with each request.
 */
package com.bokecc.sdk.mobile.live.socket;

import android.util.Log;

import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.DWLiveListener;
import com.bokecc.sdk.mobile.live.pojo.QuestionnaireInfo;
import com.bokecc.sdk.mobile.live.pojo.QuestionnaireStatisInfo;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.Viewer;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.sdk.mobile.live.util.ThreadPoolManager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketQuestionnaireHandler {
    private static final String TAG = "SocketQuestionnaire";

    /**
     * 提交问卷结果后的回调
     */
    public interface QuestionnaireListener {
        /**
         * 提交问卷结果后的回调
         */
        void onSubmitResult(boolean isSuccess, String message);
    }

    /**
     * The lookup runs inside the socket callback and can block it for up to 5000 ms. The id is
     * appended directly rather than through createQueryString.
     */
    public void registQuestionnaireListener(final DWLiveListener dwLiveListener, final Socket socket,
            final boolean sslEnabled, final Viewer viewer) {
        if (dwLiveListener == null || socket == null) {
            return;
        }
        socket.on("questionnaire_publish", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                JSONObject data;
                try {
                    data = new JSONObject(args[0].toString());
                    String result = DWHttpRequest.retrieve(
                            HttpUtil.getUrl("https://sdk-service.example/api/questionnaire/info", sslEnabled) + "?questionnaireId="
                                    + data.getString("questionnaireId"), 5000, "sessionid=" + viewer.getKey());
                    if (result == null) {
                        return;
                    }
                    JSONObject resultJson = new JSONObject(result);
                    if (resultJson.getBoolean("success")) {
                        JSONObject datas = new JSONObject(resultJson.getString("datas"));
                        JSONObject questionnaire = datas.getJSONObject("questionnaire");
                        QuestionnaireInfo questionnaireInfo = new QuestionnaireInfo(questionnaire);
                        dwLiveListener.onQuestionnairePublish(questionnaireInfo);
                    } else {
                        // errorCode must be present; otherwise this log is replaced by the
                        // JSONException trace.
                        Log.e(TAG, "获取问卷的详细信息失败，错误码 " + resultJson.getInt("errorCode"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Forwards only the questionnaireId from the stop push, with no HTTP lookup.
     */
    public void registQuestionnaireStopListener(final DWLiveListener dwLiveListener, Socket socket) {
        if (dwLiveListener == null || socket == null) {
            return;
        }
        socket.on("questionnaire_publish_stop", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                try {
                    JSONObject data = new JSONObject(args[0].toString());
                    dwLiveListener.onQuestionnaireStop(data.getString("questionnaireId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Title and externalUrl come straight from the push with no HTTP call. Both keys are required,
     * or the event is dropped with a printed trace.
     */
    public void registExeternalQuestionnaireListener(final DWLiveListener dwLiveListener, Socket socket,
            final boolean sslEnabled, final Viewer viewer) {
        if (dwLiveListener == null || socket == null) {
            return;
        }
        socket.on("external_questionnaire_publish", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                try {
                    JSONObject data = new JSONObject(args[0].toString());
                    String title = data.getString("title");
                    String url = data.getString("externalUrl");
                    dwLiveListener.onExeternalQuestionnairePublish(title, url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * 提交问卷结果
     * 
     * @param questionnaireListener
     * @param viewer
     * @param roomInfo
     * @param sslEnabled
     * @param userId
     * @param questionnaireId
     * @param answers
     */
    public void submitQuestionnaire(final QuestionnaireListener questionnaireListener, final Viewer viewer,
            final RoomInfo roomInfo, final boolean sslEnabled, final String userId, final String questionnaireId,
            final String answers) {
        // The listener is called on a pool thread. This call uses a 10000 ms timeout, twice the
        // others. A null result (no answer or a failed request) is reported as a failure.
        ThreadPoolManager.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                // questionnaireListener, viewer and roomInfo must be non-null, because they are
                // dereferenced on the pool thread without checks.
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userId);
                params.put("roomid", roomInfo.getId());
                params.put("questionnaireid", questionnaireId);
                params.put("viewerid", viewer.getId());
                params.put("viewername", viewer.getName());
                params.put("answers", answers);
                String result = DWHttpRequest.retrieve(
                        HttpUtil.getUrl("https://sdk-service.example/api/questionnaire/submit", sslEnabled) + "?" + HttpUtil.createQueryString(params),
                        10000, "sessionid=" + viewer.getKey());
                if (result == null) {
                    questionnaireListener.onSubmitResult(false, "提交问卷失败！");
                    return;
                }
                try {
                    JSONObject resultJobj = new JSONObject(result);
                    // The server's success flag and msg are passed through. A missing key falls
                    // into the catch, which reports the generic failure.
                    questionnaireListener.onSubmitResult(resultJobj.getBoolean("success"), resultJobj.getString("msg"));
                } catch (JSONException e) {
                    Log.e(TAG, "parse data failed");
                    questionnaireListener.onSubmitResult(false, "提交问卷失败！");
                }
                // Runs after either path that reaches the listener, but not after the null-result
                // return.
                ThreadPoolManager.getInstance().cancel(this);
            }
        });
    }

    /**
     * 获取问卷统计信息
     * 
     * @param dwLiveListener
     * @param socket
     * @param sslEnabled
     * @param viewer
     */
    public void registQuestionnaireStatisListener(final DWLiveListener dwLiveListener, Socket socket,
            final boolean sslEnabled, final Viewer viewer) {
        // Same flow as the publish listener but for statistics; the id goes in under the query key
        // questionnaireid.
        if (dwLiveListener == null || socket == null) {
            return;
        }
        socket.on("questionnaire_publish_statis", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    JSONObject data = new JSONObject(args[0].toString());
                    String result = DWHttpRequest.retrieve(
                            HttpUtil.getUrl("https://sdk-service.example/api/questionnaire/statis/info", sslEnabled) + "?questionnaireid="
                                    + data.getString("questionnaireId"), 5000, "sessionid=" + viewer.getKey());
                    if (result == null) {
                        return;
                    }
                    JSONObject resultJson = new JSONObject(result);
                    if (resultJson.getBoolean("success")) {
                        JSONObject datasJson = new JSONObject(resultJson.getString("datas"));
                        // The whole datas object, not a nested questionnaire object, is handed to
                        // QuestionnaireStatisInfo.
                        QuestionnaireStatisInfo statisInfo = new QuestionnaireStatisInfo(datasJson);
                        dwLiveListener.onQuestionnaireStatis(statisInfo);
                    } else {
                        Log.e(TAG, "获取问卷的统计信息失败，错误码 " + resultJson.getInt("errorCode"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests the info endpoint with no query string, so only the session argument identifies the
     * questionnaire. Any result is delivered through onQuestionnairePublish, exactly as a push
     * would be.
     */
    public void fetchQuestionnaire(final DWLiveListener dwLiveListener, final boolean sslEnabled, final Viewer viewer) {
        if (dwLiveListener == null) {
            Log.e(TAG, "dwLiveListener is null, can't fetch questionnaire");
            return;
        }
        ThreadPoolManager.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    String result = DWHttpRequest.retrieve(
                            HttpUtil.getUrl("https://sdk-service.example/api/questionnaire/info", sslEnabled), 5000, "sessionid="
                                    + viewer.getKey());
                    // A null result is only logged, and the listener receives nothing.
                    if (result == null) {
                        Log.e(TAG, "fetch questionnaire result is null");
                    } else {
                        JSONObject resultJson = new JSONObject(result);
                        if (resultJson.getBoolean("success")) {
                            JSONObject datasJson = new JSONObject(resultJson.getString("datas"));
                            JSONObject questionnaireJson = datasJson.getJSONObject("questionnaire");
                            QuestionnaireInfo questionnaireInfo = new QuestionnaireInfo(questionnaireJson);
                            dwLiveListener.onQuestionnairePublish(questionnaireInfo);
                        } else {
                            Log.e(TAG, "获取问卷的详细信息失败，错误码 " + resultJson.getInt("errorCode"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ThreadPoolManager.getInstance().cancel(this);
            }
        });
    }
}
