/*
 * Mutable description of one push node: application name, URL, host, token, node id, DNS type, pit
 * id, list index, display description and a spare flag. LiveMessage keeps a primary list and a
 * spare list of these.
 */
package com.bokecc.sdk.mobile.push.entity;

/**
 * 推流节点
 */
public class RtmpNode {

    private String app;
    private String url;
    private String desc;
    private String host;
    private String token;
    private String nodeId;
    private String httpDNSType;
    /**
     * A String here but an int in PushLiveInfo, so values passing between them need conversion.
     */
    private String pitId;
    private int index;
    /**
     * False until set; it has a setter but no getter.
     */
    private boolean spare;

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getHttpDNSType() {
        return httpDNSType;
    }

    public void setHttpDNSType(String httpDNSType) {
        this.httpDNSType = httpDNSType;
    }

    public String getPitId() {
        return pitId;
    }

    public void setPitId(String pitId) {
        this.pitId = pitId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setSpare(boolean spare) {
        this.spare = spare;
    }

}
