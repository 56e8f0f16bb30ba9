/*
 * Opens a remote encrypted media file for DRMContentParser using HTTP range requests. initialize
 * makes two requests: the first reads the check block at the head of the file and the total size,
 * and the second streams from the requested plaintext offset onward. read and close work on that
 * second stream, so they need initialize to have returned true. Media offsets skip the check
 * block, so media byte 0 is file byte BLOCK.
 */
package com.bokecc.sdk.mobile.drm;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 远端加密媒体的读取：先取文件开头的密钥校验块和总长度，再从媒体偏移 startOffset 处用 Range 请求打开数据流
 */
class DRMInputStreamReader {
    private static final int TIMEOUT = 10 * 1000;
    private byte[] checkBlock = new byte[DESUtil.BLOCK];
    private long length;
    private long lastModified;
    private String contentType;
    private InputStream input;

    /**
     * 打开远端数据流
     *
     * @param url         加密媒体地址
     * @param startOffset 媒体内容（解密后）的起始偏移
     * @return 打开失败返回 false
     */
    boolean initialize(String url, long startOffset) {
        try {
            HttpURLConnection head = open(url, 0, DESUtil.BLOCK - 1);
            InputStream in = head.getInputStream();
            new DataInputStream(in).readFully(checkBlock);
            in.close();
            String range = head.getHeaderField("Content-Range");
            // The total size is the part after the last '/' of a header such as "bytes 0-x/1000".
            // A total that is not a number throws, and initialize then returns false.
            long total = range != null ? Long.parseLong(range.substring(range.lastIndexOf('/') + 1))
                    : head.getContentLengthLong();
            length = total - DESUtil.BLOCK;
            lastModified = head.getLastModified();
            contentType = head.getContentType();
            head.disconnect();
            // An offset beyond the end of the media fails before the second request is made.
            if (startOffset > length) {
                return false;
            }
            input = open(url, DESUtil.BLOCK + startOffset, -1).getInputStream();
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private HttpURLConnection open(String url, long from, long to) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestProperty("Range", "bytes=" + from + "-" + (to < 0 ? "" : String.valueOf(to)));
        int code = conn.getResponseCode();
        // Only status 206 is accepted, so a server that ignores Range and answers 200 fails here.
        if (code != HttpURLConnection.HTTP_PARTIAL) {
            conn.disconnect();
            throw new IOException("range request failed: " + code);
        }
        return conn;
    }

    long getLastModified() {
        return lastModified;
    }

    byte[] getCheckBlock() {
        return checkBlock;
    }

    /** 媒体内容（不含校验块）的总长度 */
    long getLength() {
        return length;
    }

    String getContentType() {
        return contentType;
    }

    int read(byte[] buffer) throws IOException {
        return input.read(buffer);
    }

    void close() {
        try {
            input.close();
        } catch (IOException e) {
        }
    }
}
