package com.bokecc.sdk.mobile.live.util;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP helpers: log level for DWHttpRequest, the user agent, query strings and URL schemes.
 */
public class HttpUtil {

    /**
     * NONE: no request logs; GENERAL: the response code; DETAIL: also the URL and body.
     */
    public enum HttpLogLevel {
        NONE, GENERAL, DETAIL
    }

    public static HttpLogLevel LOG_LEVEL = HttpLogLevel.NONE;

    public static String getUserAgent() {
        return "DWLiveSDK Android " + Build.VERSION.RELEASE + " (" + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }

    /**
     * "k=v&k=v" in the map's order, values URL-encoded as UTF-8, a null value as empty; no
     * leading "?".
     */
    public static String createQueryString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=');
            if (entry.getValue() != null) {
                try {
                    sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    sb.append(entry.getValue());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Sets the scheme to https (https true) or http: an existing http/https scheme is replaced and
     * a scheme-relative "//host/..." gets one. Other URLs (e.g. file paths) are returned as given.
     */
    public static String getUrl(String url, boolean https) {
        if (url == null) {
            return null;
        }
        String scheme = https ? "https:" : "http:";
        if (url.startsWith("//")) {
            return scheme + url;
        }
        int index = url.indexOf("://");
        if (index > 0) {
            String old = url.substring(0, index);
            if (old.equalsIgnoreCase("http") || old.equalsIgnoreCase("https")) {
                return scheme + url.substring(index + 1);
            }
        }
        return url;
    }

    /**
     * The URL handed to the player for a live stream: blanks removed, and a scheme-relative
     * "//host/..." URL made http.
     */
    public static String getPlayerRtmpUrl(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        return url.startsWith("//") ? "http:" + url : url;
    }
}
