/*
 * Mutable identity of the logged-in publisher: name, id and session id, all plain strings stored
 * without validation.
 */
package com.bokecc.sdk.mobile.push.entity;

/**
 * 推流者信息
 */
public class Publisher {

    private String name;
    private String id;
    private String sessionId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
