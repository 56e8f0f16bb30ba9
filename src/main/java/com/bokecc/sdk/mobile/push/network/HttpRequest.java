/*
 * Holds a GET request's URL and query parameters, filled in through HttpRequestBuilder; the
 * parameters keep insertion order, and HttpClient follows that order when it builds the query
 * string.
 */
package com.bokecc.sdk.mobile.push.network;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP GET请求：地址和查询参数
 */
public class HttpRequest {

    private String url;
    private Map<String, String> params = new LinkedHashMap<String, String>();

    public String getUrl() {
        return url;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public static class HttpRequestBuilder {

        /**
         * Every builder call edits this one instance and build returns it, so builder calls made
         * after build still change the request already returned.
         */
        private HttpRequest request = new HttpRequest();

        public HttpRequestBuilder url(String url) {
            request.url = url;
            return this;
        }

        public HttpRequestBuilder params(Map<String, String> params) {
            request.params.putAll(params);
            return this;
        }

        public HttpRequestBuilder param(String key, String value) {
            // Putting a key that already exists replaces its value but keeps the key's original
            // position.
            request.params.put(key, value);
            return this;
        }

        public HttpRequest build() {
            return request;
        }
    }
}
