/*
 * Describes a room template: type, name, description, status, and three view flags for document,
 * chat and Q&A. It can be filled all at once from JSON, one key at a time through parse, or
 * through setters. hasDoc, hasChat and hasQa read the flags and treat only the exact string "1" as
 * enabled.
 */
package com.bokecc.sdk.mobile.live.pojo;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateInfo {
    // 模板类型
    private String type;

    // 模板名称
    private String name;

    // 模板描述
    private String description;

    // 文档视图
    private String pdfView;

    // 聊天视图
    private String chatView;

    // 问答视图
    private String qaView;

    // 当前状态
    private String status;

    /**
     * Empty constructor for filling the object through parse or the setters; the fields start
     * null, so each has-method returns false until its flag is set.
     */
    public TemplateInfo() {

    }

    /**
     * Every key is required: a missing one makes getString throw JSONException and no object is
     * returned. The description is read from the key desc, not description.
     */
    public TemplateInfo(JSONObject json) throws JSONException {
        type = json.getString("type");
        name = json.getString("name");
        description = json.getString("desc");
        pdfView = json.getString("pdfView");
        chatView = json.getString("chatView");
        qaView = json.getString("qaView");
        status = json.getString("status");
    }

    public String getChatView() {
        return chatView;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getPdfView() {
        return pdfView;
    }

    public String getQaView() {
        return qaView;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public boolean hasChat() {
        // Comparing from the literal side means a null chatView yields false instead of throwing.
        // For example, "1" gives true, while "0", "true" or " 1" give false.
        if ("1".equals(chatView)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasDoc() {
        // Same rule as hasChat: only the exact string "1" counts, and null gives false.
        if ("1".equals(pdfView)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasQa() {
        // Same rule as hasChat, applied to the Q&A view flag.
        if ("1".equals(qaView)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets one field by key name, using the same keys as the JSON constructor; unknown keys are
     * ignored. A null key throws NullPointerException in the switch.
     */
    public void parse(String key, String value) {
        switch (key) {
            case "type":
                type = value;
                break;
            case "name":
                name = value;
                break;
            // Uses the key desc, matching the JSON constructor, so the same key names work in both
            // paths.
            case "desc":
                description = value;
                break;
            case "pdfView":
                pdfView = value;
                break;
            case "chatView":
                chatView = value;
                break;
            case "qaView":
                qaView = value;
                break;
            case "status":
                status = value;
                break;
            default:
                break;
        }
    }

    public void setChatView(String chatView) {
        this.chatView = chatView;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPdfView(String pdfView) {
        this.pdfView = pdfView;
    }

    public void setQaView(String qaView) {
        this.qaView = qaView;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

}
