/*
 * Connects the question-and-answer channel of the live socket. Three handlers turn incoming
 * question, answer and publish_question events into DWLiveListener calls, and sendQuestionMsg
 * emits a viewer's question. Each path first reads the template's QA view setting; when it equals
 * "0", a handler drops the event and sending reports an information message instead. Answers with
 * isPrivate 1 reach only the viewer whose id matches questionUserId.
 */
package com.bokecc.sdk.mobile.live.socket;

import android.util.Log;

import com.bokecc.sdk.mobile.live.DWLiveListener;
import com.bokecc.sdk.mobile.live.pojo.Answer;
import com.bokecc.sdk.mobile.live.pojo.Question;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.pojo.Viewer;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

public final class SocketQaHandler {
    private static final String TAG = "SocketQaHandler";

    /**
     * 提问消息监听
     * 
     * @param dwLiveListener
     * @param socket
     * @param templateInfo
     */
    public void registQuestionListener(final DWLiveListener dwLiveListener, Socket socket, final TemplateInfo templateInfo) {
        // templateInfo is captured and getQaView is read on every event, so later changes to that
        // same object take effect without registering again.
        if (dwLiveListener == null || socket == null || templateInfo == null) {
            return;
        }
        socket.on("question", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                if ("0".equals(templateInfo.getQaView())) {
                    return;
                }
                try {
                    // Expects args[0] to be a String, because it is cast rather than converted
                    // with toString.
                    JSONObject question = new JSONObject((String) args[0]);
                    dwLiveListener.onQuestion(new Question(question));
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * 回答消息监听
     * 
     * @param dwLiveListener
     * @param socket         
     * @param templateInfo
     * @param viewer
     */
    public void registAnswerListener(final DWLiveListener dwLiveListener, Socket socket,
            final TemplateInfo templateInfo, final Viewer viewer) {
        if (dwLiveListener == null || socket == null || templateInfo == null || viewer == null) {
            return;
        }
        socket.on("answer", new Emitter.Listener() {

            @Override
            public void call(Object... args) {

                if ("0".equals(templateInfo.getQaView())) {
                    return;
                }

                JSONObject answerRoot;
                try {
                    answerRoot = new JSONObject((String) args[0]);
                    JSONObject answerObject = answerRoot.getJSONObject("value");
                    int isPrivate = answerObject.getInt("isPrivate");
                    // Any isPrivate value other than 1 is delivered to every viewer.
                    if (isPrivate == 1) {
                        // 如果是私密问答，只有发起问题的人可以看到
                        if (!viewer.getId().equals(answerObject.getString("questionUserId"))) {
                            return;
                        }
                    }
                    // The whole root object, not just value, is passed to Answer.
                    dwLiveListener.onAnswer(new Answer(answerRoot));
                } catch (JSONException e) {
                    Log.e(TAG, "" + e);
                }
            }
        });
    }

    /**
     * 发布问题监听
     * 
     * @param dwLiveListener
     * @param socket
     * @param templateInfo
     */
    public void registPublishQuestionListener(final DWLiveListener dwLiveListener, Socket socket,
            final TemplateInfo templateInfo) {
        if (dwLiveListener == null || socket == null || templateInfo == null) {
            return;
        }
        socket.on("publish_question", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                if ("0".equals(templateInfo.getQaView())) {
                    return;
                }
                try {
                    JSONObject root = new JSONObject(args[0].toString());
                    // value is read as a string and parsed again, and only questionId is
                    // forwarded.
                    JSONObject publishObj = new JSONObject(root.getString("value"));
                    dwLiveListener.onPublishQuestion(publishObj.getString("questionId"));
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * 发起提问
     * 
     * @param dwLiveListener
     * @param socket
     * @param templateInfo
     * @param viewer
     * @param questionMsg
     * @throws JSONException
     */
    public void sendQuestionMsg(DWLiveListener dwLiveListener, Socket socket, TemplateInfo templateInfo, Viewer viewer,
            String questionMsg) throws JSONException {
        // 无提问权限
        if ("0".equals(templateInfo.getQaView())) {
            // With no permission, the question is never sent; the notice goes out only if a
            // listener is present.
            if (dwLiveListener != null) {
                dwLiveListener.onInformation("您没有提问的权限");
            }
            return;
        }
        // If the socket is not connected, the question is dropped with no callback. socket,
        // templateInfo and viewer must be non-null.
        if (socket.connected()) {
            JSONObject data = new JSONObject();
            JSONObject value = new JSONObject();
            value.put("userId", viewer.getId());
            value.put("userName", viewer.getName());
            value.put("content", questionMsg);
            data.put("value", value);
            // The payload is value {userId, userName, content} plus action "question". It is
            // emitted as a string on the same event name that registQuestionListener handles.
            data.put("action", "question");
            socket.emit("question", data.toString());
        }
    }
}
