/*
 * Page-change event of a replay document, parsed from JSON and sharing ReplayDrawInterface with
 * draw data. The constructor requires time, docName, encryptDocId, url, pageNum, useSDK and
 * docTotalPage, throwing JSONException if any is missing, and fills in defaults for size and
 * notes. toString returns the original JSON text instead of a list of fields.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import com.bokecc.sdk.mobile.live.util.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplayPageChange implements ReplayDrawInterface {
    private int time;
    private String docName;
    private String encryptDocId;
    private String url;
    private int pageNum;
    private boolean useSDK = false;
    private int docTotalPage;
    private int height;
    private int width;
    private String docNotes;
    private String pageChangeData;

    public ReplayPageChange(JSONObject jsonObject, boolean isHttps) throws JSONException {
        this.time = jsonObject.getInt("time");
        this.docName = jsonObject.getString("docName");
        this.encryptDocId = jsonObject.getString("encryptDocId");
        // The raw url is passed through HttpUtil.getUrl with the isHttps flag before it is stored.
        this.url = HttpUtil.getUrl(jsonObject.getString("url"), isHttps);
        this.pageNum = jsonObject.getInt("pageNum");
        this.useSDK = jsonObject.getBoolean("useSDK");
        this.docTotalPage = jsonObject.getInt("docTotalPage");
        // A missing or non-positive height falls back to 600, so 0 or -5 becomes 600 while 720 is
        // kept.
        if (jsonObject.has("height")){
            this.height = jsonObject.getInt("height");
            if (height <= 0){
                this.height = 600;
            }
        }else {
            this.height = 600;
        }
        // Width follows the same rule with 1000 as the default, so a page without size data reads
        // as 1000 by 600.
        if (jsonObject.has("width")){
            this.width = jsonObject.getInt("width");
            if (width <= 0){
                this.width = 1000;
            }
        }else {
            this.width = 1000;
        }
        // A missing docNotes becomes an empty string.
        if (jsonObject.has("docNotes")){
            this.docNotes = jsonObject.getString("docNotes");
        }else {
            this.docNotes = "";
        }
        // The whole JSON is kept for toString; the setters do not update it, so toString can
        // disagree with the getters after changes.
        this.pageChangeData =jsonObject.toString();
    }

    public String getDocNotes() {
        return docNotes;
    }

    public void setDocNotes(String docNotes) {
        this.docNotes = docNotes;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public String getEncryptDocId() {
        return encryptDocId;
    }

    public void setEncryptDocId(String encryptDocId) {
        this.encryptDocId = encryptDocId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public boolean isUseSDK() {
        return useSDK;
    }

    public void setUseSDK(boolean useSDK) {
        this.useSDK = useSDK;
    }

    public int getDocTotalPage() {
        return docTotalPage;
    }

    public void setDocTotalPage(int docTotalPage) {
        this.docTotalPage = docTotalPage;
    }

    @Override
    public String toString() {
        return pageChangeData;
    }
}
