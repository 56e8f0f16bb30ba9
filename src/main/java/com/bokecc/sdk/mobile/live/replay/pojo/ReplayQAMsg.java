/*
 * Groups one question with its answers in a replay Q&A. setQuestionMsg fills in the question and
 * the time used for ordering, and setAnswerMsg adds each parsed answer to a set sorted by answer
 * time.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import java.util.Comparator;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问答信息
 */
public class ReplayQAMsg implements Comparator<ReplayQAMsg> {
    private ReplayQuestionMsg replayQuestionMsg;
    /**
     * Ordered by ReplayAnswerMsg's comparator, which never returns 0, so answers with equal times
     * are all kept.
     */
    private TreeSet<ReplayAnswerMsg> replayAnswerMsgs = new TreeSet<ReplayAnswerMsg>(new ReplayAnswerMsg());
    private int time;

    public ReplayQAMsg() {}

    public TreeSet<ReplayAnswerMsg> getReplayAnswerMsgs() {
        return replayAnswerMsgs;
    }

    public ReplayQuestionMsg getReplayQuestionMsg() {
        return replayQuestionMsg;
    }

    public int getTime() {
        return time;
    }

    public void setAnswerMsg(JSONObject jsonObject) throws JSONException {
        this.replayAnswerMsgs.add(new ReplayAnswerMsg(jsonObject));
    }

    public void setQuestionMsg(JSONObject jsonObject) throws JSONException {
        // The question's time becomes this group's sort key in compare.
        this.time = jsonObject.getInt("time");
        this.replayQuestionMsg = new ReplayQuestionMsg(jsonObject);
    }

    @Override
    public String toString() {
        if (replayAnswerMsgs == null){
            return "question:" + replayQuestionMsg.toString();
        }
        return "question:" + replayQuestionMsg.toString() + "answer:" + replayAnswerMsgs.toString();
    }

    @Override
    public int compare(ReplayQAMsg o1, ReplayQAMsg o2) {
        Integer from = o1.getTime();
        Integer to = o2.getTime();
        // Equal times give 1, which keeps groups with the same time distinct in sorted sets.
        if (from.equals(to)){
            return 1;
        }
        return from.compareTo(to);
    }
}
