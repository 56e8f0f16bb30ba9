/*
 * Runs a loopback HTTP server on a system-chosen port and sends every request path to one
 * DRMRequestHandler. getPort gives a real port only after start. disconnectCurrentStream blocks
 * requests until reset is called. stop disconnects the handler before it shuts the server down and
 * clears it.
 */
package com.bokecc.sdk.mobile.drm;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

/**
 * 本地 DRM 代理：127.0.0.1 上的随机端口，所有请求交给 DRMRequestHandler 解密转发
 */
public class DRMServer {
    private final DRMRequestHandler handler = new DRMRequestHandler();
    private HttpServer server;

    public void start() throws IOException {
        server = ServerBootstrap.bootstrap()
                .setLocalAddress(InetAddress.getByName("127.0.0.1"))
                .setListenerPort(0)
                .setHttpProcessor(HttpProcessorBuilder.create()
                        .add(new ResponseDate())
                        .add(new ResponseConnControl())
                        .add(new HttpResponseInterceptor() {
                            private final ResponseContent content = new ResponseContent();

                            @Override
                            public void process(HttpResponse response, HttpContext context)
                                    throws HttpException, IOException {
                                // 解密流的长度由 DRMContentParser 的头给出，其余响应按实体补齐
                                if (!response.containsHeader("Content-Length")) {
                                    // HttpCore's ResponseContent rejects a response that already
                                    // has Content-Length, so it is skipped for those responses.
                                    content.process(response, context);
                                }
                            }
                        }).build())
                .registerHandler("*", handler)
                .create();
        server.start();
    }

    public int getPort() {
        return server == null ? -1 : server.getLocalPort();
    }

    /** 允许新的播放请求（disconnectCurrentStream 之后需要调用） */
    public void reset() {
        handler.resetCloseFlag();
    }

    /** 断开当前数据流，之后的请求被拒绝直到 reset */
    public void disconnectCurrentStream() {
        handler.disconnect();
    }

    public void stop() {
        handler.disconnect();
        if (server != null) {
            // Waits up to one second for running exchanges before closing. Setting server to null
            // makes getPort return -1 and allows start to be called again.
            server.shutdown(1, TimeUnit.SECONDS);
            server = null;
        }
    }
}
