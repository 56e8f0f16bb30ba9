/*
 * Holds a replay's title and description, read from a JSON object in which each key is optional,
 * with setters to change them later and a toString for logging.
 */
package com.bokecc.sdk.mobile.live.pojo;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseRecordInfo {
    // 回放描述
    private String description;

    // 回放标题
    private String title;

    /**
     * A missing key leaves its field null rather than empty, so callers must handle null from
     * either getter.
     */
    public BaseRecordInfo(JSONObject json) throws JSONException {
        if (json.has("description")) {
            description = json.getString("description");
        }
        if (json.has("title")) {
            title = json.getString("title");
        }
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Prints title before description, and a null field appears as the text null.
        return "BaseRecordInfo{" +
                "title='" + title + '\'' +
                ", description='" + description + '\'' +
                '}';
    }

}
