/*
 * Builds a questionnaire result model from one JSON object, using the same parse path as the
 * questionnaire itself. The constructor reads the summary fields and wraps each "subjects" entry
 * in a Subject, which wraps its "options" entries in Option objects. Here every option must also
 * carry "selectedCount" and "correct", and the top level must carry "submitAnswerViewerCount". If
 * any of these is missing, the whole parse throws JSONException. Subject and Option are inner
 * classes and need an enclosing QuestionnaireStatisInfo to be created.
 */
package com.bokecc.sdk.mobile.live.pojo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问卷统计对象
 */
public class QuestionnaireStatisInfo {

    public QuestionnaireStatisInfo(JSONObject json) throws JSONException {
        this.id = json.getString("id");
        this.title = json.getString("title");
        // Required, with no fallback, so a payload without it throws rather than reading as 0.
        this.submitAnswerViewerCount = json.getInt("submitAnswerViewerCount");
        this.subjects = new ArrayList<>();
        JSONArray array = json.getJSONArray("subjects");
        for (int i=0;i<array.length();i++) {
            subjects.add(new Subject(array.getJSONObject(i)));
        }
    }

    private String id;
    private String title;
    private ArrayList<Subject> subjects;
    private int submitAnswerViewerCount; //提交的人数

    public String getId() {
        return id;
    }

    public ArrayList<Subject> getSubjects() {
        return subjects;
    }

    public int getSubmitAnswerViewerCount() {
        return submitAnswerViewerCount;
    }

    public String getTitle() {
        return title;
    }

    public class Subject {

        /**
         * Only types 0 and 1 read options. Other types keep an empty list even when the JSON holds
         * an "options" array.
         */
        public Subject(JSONObject json) throws JSONException{
            this.id = json.getString("id");
            this.index = json.getInt("index");
            this.type = json.getInt("type");
            this.content = json.getString("content");
            this.options = new ArrayList<>();
            if ((type==0||type==1) && json.has("options")) {
                JSONArray array = json.getJSONArray("options");
                for (int i=0;i<array.length();i++) {
                    options.add(new Option(array.getJSONObject(i)));
                }
            }
        }

        private String id;
        private int index;
        private int type;
        private String content;
        private ArrayList<Option> options;

        public String getContent() {
            return content;
        }

        public String getId() {
            return id;
        }

        public int getIndex() {
            return index;
        }

        public ArrayList<Option> getOptions() {
            return options;
        }

        public int getType() {
            return type;
        }
    }

    public class Option {

        /**
         * Both counts are required here, unlike the questionnaire option, where "correct" defaults
         * to 0.
         */
        public Option(JSONObject json) throws JSONException {
            this.id = json.getString("id");
            this.index = json.getInt("index");
            this.content = json.getString("content");
            this.selectedCount = json.getInt("selectedCount");
            this.correct = json.getInt("correct");
        }

        private String id;
        private int index;
        private String content;
        private int selectedCount;
        private int correct;

        public String getContent() {
            return content;
        }

        public int getCorrect() {
            return correct;
        }

        public String getId() {
            return id;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Only the raw count is stored. Any ratio has to be computed from it and
         * getSubmitAnswerViewerCount; for example, 15 selections out of 60 submitters is 25
         * percent.
         */
        public int getSelectedCount() {
            return selectedCount;
        }
    }
}
