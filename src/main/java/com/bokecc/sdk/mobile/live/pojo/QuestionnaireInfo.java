/*
 * Builds a read-only questionnaire model from one JSON object. The outer constructor reads the
 * questionnaire fields, then creates a Subject for each entry of "subjects", and each Subject
 * creates an Option for each entry of its "options". Subject and Option are inner classes, so each
 * one is created inside the QuestionnaireInfo constructor with that instance as its enclosing
 * object. A missing required key or a wrongly typed value makes the whole construction fail with
 * JSONException.
 */
package com.bokecc.sdk.mobile.live.pojo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问卷对象
 */
public class QuestionnaireInfo {

    /**
     * id, title and subjects are required, and getString and getJSONArray throw JSONException when
     * they are absent. So no half-filled instance is returned.
     */
    public QuestionnaireInfo(JSONObject json) throws JSONException {
        this.id = json.getString("id");
        this.title = json.getString("title");
        if (json.has("submitedAction")) {
            this.submitedAction = json.getInt("submitedAction");
        } else {
            this.submitedAction = 0;
        }
        // The list keeps the JSON order. An empty "subjects" array gives an empty list, not null.
        this.subjects = new ArrayList<>();
        JSONArray array = json.getJSONArray("subjects");
        for (int i=0;i<array.length();i++) {
            subjects.add(new Subject(array.getJSONObject(i)));
        }
        // Unlike subjects, this key is optional, and its absence does not throw.
        if (json.has("forcibly")) {
            this.forcibly = json.getInt("forcibly");
        } else {
            this.forcibly = 0;
        }
    }

    private String id;
    private String title;
    private ArrayList<Subject> subjects;
    private int submitedAction; //是否重复提交 默认0
    private int forcibly; //是否强制填写 默认0

    public int getForcibly() {
        return forcibly;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that changes it changes this
     * questionnaire.
     */
    public ArrayList<Subject> getSubjects() {
        return subjects;
    }

    public int getSubmitedAction() {
        return submitedAction;
    }

    public String getTitle() {
        return title;
    }

    public class Subject {

        /**
         * Only types 0 and 1 read options. For any other type, or when "options" is missing, the
         * list stays empty: a subject with type 2 and a three-item "options" array still ends with
         * zero options.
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
         * "correct" is optional and falls back to 0. id, index and content are required and throw
         * JSONException if absent.
         */
        public Option(JSONObject json) throws JSONException {
            this.id = json.getString("id");
            this.index = json.getInt("index");
            if (json.has("correct")) {
                this.correct = json.getInt("correct");
            } else {
                this.correct = 0;
            }
            this.content = json.getString("content");
        }

        private String id;
        private int index;
        private String content;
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
    }
}
