/*
 * Document page metadata parsed from JSON, where only encryptDocId is required and its absence
 * throws JSONException.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文档分页信息
 */
public class ReplayPageInfo {
    private String encryptDocId;
    private String docName;
    private String url;
    private String pageTitle;
    private String docNotes;
    private int time;

    public ReplayPageInfo(JSONObject jsonObject) throws JSONException {
        this.encryptDocId = jsonObject.getString("encryptDocId");
        // docName, url and pageTitle stay null and time stays 0 when their keys are absent; only
        // docNotes defaults to an empty string.
        if (jsonObject.has("docName")){
            this.docName = jsonObject.getString("docName");
        }
        if (jsonObject.has("url")){
            this.url = jsonObject.getString("url");
        }
        if (jsonObject.has("pageTitle")){
            this.pageTitle = jsonObject.getString("pageTitle");
        }
        if (jsonObject.has("time")){
            this.time = jsonObject.getInt("time");
        }
        if (jsonObject.has("docNotes")){
            this.docNotes = jsonObject.getString("docNotes");
        }else {
            this.docNotes = "";
        }
    }

    public String getDocNotes() {
        return docNotes;
    }

    public void setDocNotes(String docNotes) {
        this.docNotes = docNotes;
    }

    public String getEncryptDocId() {
        return encryptDocId;
    }

    public void setEncryptDocId(String encryptDocId) {
        this.encryptDocId = encryptDocId;
    }

    public String getDocName() {
        return docName;
    }

    /**
     * Returns the url exactly as it appears in the JSON, unlike ReplayPageChange, which passes it
     * through HttpUtil.getUrl.
     */
    public String getUrl() {
        return url;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public int getTime() {
        return time;
    }
}
