/*
 * Fetches a replay's chat log, questions and answers in one synchronous HTTP request and hands
 * them, sorted, to a DWLiveReplayListener. setReplayParams must come first; without params
 * requestChatQa only logs and returns. The response is parsed in a fixed order. Chat messages are
 * delivered at once, then questions are indexed by id, answers are attached to them, and the
 * merged question set is delivered. Parse failures become DWLiveException, while a null response
 * is retried up to three times.
 */
package com.bokecc.sdk.mobile.live.replay.data;

import android.util.Log;

import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.Exception.ErrorCode;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.replay.DWLiveReplayListener;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayChatMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayQAMsg;
import com.bokecc.sdk.mobile.live.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplayChatQAHandler {
    private DWLiveReplayListener listener;
    private TreeSet<ReplayChatMsg> chatMsgs;
    private TreeSet<ReplayQAMsg> qaMsgs;
    /**
     * Maps each question id to its Q&A message; parseQuestions fills it and parseAnswers looks it
     * up, so questions must be parsed before answers.
     */
    private Map<String, ReplayQAMsg> questionMap;
    private Map<String, String> params;
    /**
     * Counts null-response retries and is reset only by setReplayParams, so the three-retry budget
     * covers all requestChatQa calls made since then.
     */
    private int retryCount;

    /**
     * Attaches each public answer to the question whose id equals its encryptId. Answers with
     * isPrivate 1 and answers whose id matches no question are skipped. Any exception, including a
     * missing field, is rethrown as GET_QUESTIONNAIRE_FAILED.
     */
    private void parseAnswers(JSONArray answers) throws DWLiveException {
        try {
            for (int i = 0, count = answers.length(); i < count; i++) {
                if (answers.getJSONObject(i).getInt("isPrivate") == 1)
                    continue;
                String questionId = answers.getJSONObject(i).getString("encryptId");
                ReplayQAMsg qaMsg = questionMap.get(questionId);
                if (questionMap.get(questionId) == null || qaMsg == null)
                    continue;
                qaMsg.setAnswerMsg(answers.getJSONObject(i));
            }
        } catch (Exception e) {
            throw new DWLiveException(ErrorCode.GET_QUESTIONNAIRE_FAILED, "获取问答数据失败");
        }
    }

    /**
     * 解析回放聊天信息
     *
     * @param chatLog 聊天json数据
     * @throws JSONException, DWLiveException
     */
    private void parseChatMessages(JSONArray chatLog) throws JSONException, DWLiveException {
        // The ReplayChatMsg instance serves as the comparator, so the set is ordered by it and a
        // message that compares equal to one already present is not added.
        chatMsgs = new TreeSet<>(new ReplayChatMsg());
        for (int i = 0; i < chatLog.length(); i++) {
            // Outside the try, so a JSONException from getJSONObject here propagates unchanged
            // rather than as DWLiveException.
            ReplayChatMsg chatMsg = new ReplayChatMsg(chatLog.getJSONObject(i));
            try {
                chatMsgs.add(chatMsg);
            } catch (Exception exception) {
                ELog.e("ReplayChatQAHandler", "add chatMsg exception:"
                        + chatLog.getJSONObject(i).toString());
                ELog.e("ReplayChatQAHandler", "parseChatMsg:" + exception.getLocalizedMessage());
                throw new DWLiveException(ErrorCode.GET_CHAT_FAILED, "获取聊天数据失败");
            }

        }
        // Chat is delivered before questions are parsed, so the listener still gets it if the Q&A
        // part throws later.
        if (null != listener) {
            listener.onChatMessage(chatMsgs);
        }
    }

    private void parseQuestions(JSONArray questions) throws DWLiveException {
        // A fresh map for each response; a repeated question id keeps only the last entry.
        questionMap = new HashMap<>();
        try {
            for (int i = 0, count = questions.length(); i < count; i++) {
                ReplayQAMsg qa = new ReplayQAMsg();
                qa.setQuestionMsg(questions.getJSONObject(i));
                questionMap.put(qa.getReplayQuestionMsg().getQuestionId(), qa);
            }
        } catch (Exception e) {
            throw new DWLiveException(ErrorCode.GET_QUESTIONNAIRE_FAILED, "获取问答数据失败");
        }
    }

    /**
     * Each collection is null-checked because it is created only when a response is parsed.
     */
    public void clearData() {
        if (chatMsgs != null) {
            chatMsgs.clear();
        }
        if (questionMap != null) {
            questionMap.clear();
        }
        if (qaMsgs != null) {
            qaMsgs.clear();
        }
    }

    public void requestChatQa(DWLiveReplayListener dwLiveReplayListener) throws JSONException, DWLiveException {
        this.listener = dwLiveReplayListener;
        if (params == null) {
            Log.e("ReplayChatQAHandler", "params is null, not requestChatQa");
            return;
        }
        String result = DWHttpRequest.retrieve("https://view.cloud.example/api/view/replay/v2/chatqa/info?"
                + HttpUtil.createQueryString(params), 10000);
        // A null result is retried by a recursive call. Starting from retryCount 0, the request
        // can run four times in total (the first try plus retries at counts 0, 1 and 2) before
        // only an error is logged.
        if (result == null) {
            ELog.e("ReplayChatQAHandler", "获取回放聊天问答信息失败, result == null");
            if (retryCount < 3) {
                ELog.e("ReplayChatQAHandler", "request chat&qa data failed, try again");
                retryCount++;
                requestChatQa(dwLiveReplayListener);
            } else {
                ELog.e("ReplayChatQAHandler", "request chat&qa data error");
            }

        } else {
            JSONObject rootJsonObject = new JSONObject(result);
            // A missing success field throws JSONException, while an explicit false becomes
            // GET_CHAT_FAILED.
            boolean isSuccess = rootJsonObject.getBoolean("success");
            if (!isSuccess) {
                ELog.e("ReplayChatQAHandler", "解析回放聊天问答信息失败, success = false");
                throw new DWLiveException(ErrorCode.GET_CHAT_FAILED, "获取聊天数据失败");
            }
            JSONObject dataJsonObject = rootJsonObject.getJSONObject("datas");
            JSONObject metaJsonObject = dataJsonObject.getJSONObject("meta");
            JSONArray chatJsonArray = metaJsonObject.getJSONArray("chatLog");
            parseChatMessages(chatJsonArray);

            JSONArray questionsJSONArray = metaJsonObject.getJSONArray("question");
            parseQuestions(questionsJSONArray);

            JSONArray answersJSONArray = metaJsonObject.getJSONArray("answer");
            parseAnswers(answersJSONArray);
            notifyQuestionAnswers();
        }
    }

    public void setReplayParams(Map<String, String> paramsMap) {
        this.params = paramsMap;
        retryCount = 0;
    }

    /**
     * Sorts the questions with the ReplayQAMsg comparator, so values that compare equal collapse
     * into one entry.
     */
    private void notifyQuestionAnswers() {
        qaMsgs = new TreeSet<>(new ReplayQAMsg());
        qaMsgs.addAll(questionMap.values());

        if (null != listener) {
            listener.onQuestionAnswer(qaMsgs);
        }
    }

}
