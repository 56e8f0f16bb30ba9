/*
 * Measures the TCP connect time to each push node's RTMP host and marks the quickest node. The
 * node lists are set through the static setters. testSpeedForRtmpNodes then tests main and spare
 * nodes in parallel on a background thread and stores each node's time or timeout on the node
 * itself. It flags the fastest completed node as recommended and reports the result on that same
 * thread.
 */
package com.bokecc.sdk.mobile.push.tools;

import com.bokecc.sdk.mobile.push.entity.SpeedRtmpNode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 推流节点测速：对每个节点的RTMP地址建立TCP连接并计时，推荐用时最短的节点
 */
public class DWRtmpNodeTool {

    private static final int CONNECT_TIME_OUT = 5000; // 单个节点连接超时
    private static final int RTMP_DEFAULT_PORT = 1935;
    /**
     * The setters replace these lists without copying them; each test takes a snapshot of both
     * lists when it starts.
     */
    private static ArrayList<SpeedRtmpNode> mRtmpNodes = new ArrayList<>();
    private static ArrayList<SpeedRtmpNode> mSpareNodes = new ArrayList<>();

    public static void setRtmpNodes(ArrayList<SpeedRtmpNode> rtmpNodes) {
        mRtmpNodes = rtmpNodes;
    }

    public static void setSpareNodes(ArrayList<SpeedRtmpNode> spareNodes) {
        mSpareNodes = spareNodes;
    }

    /**
     * 在子线程中并行测速，完成后回调（主节点在前，备用节点在后）
     */
    public static void testSpeedForRtmpNodes(final OnTestSpeedFinishListener listener) {
        // Main nodes come first and spare nodes follow, so a main node wins the pick below when
        // times are equal.
        final ArrayList<SpeedRtmpNode> nodes = new ArrayList<>(mRtmpNodes);
        if (mSpareNodes != null) {
            nodes.addAll(mSpareNodes);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One thread per node lets all connects run at once; Math.max keeps the pool size
                // at 1 for an empty list, because a fixed pool of 0 threads is rejected.
                ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, nodes.size()));
                for (final SpeedRtmpNode node : nodes) {
                    pool.execute(new Runnable() {
                        @Override
                        public void run() {
                            testNode(node);
                        }
                    });
                }
                pool.shutdown();
                try {
                    // Waits up to 10000 ms, twice one node's connect timeout, for the tests to
                    // end.
                    pool.awaitTermination(CONNECT_TIME_OUT * 2, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                SpeedRtmpNode fastest = null;
                for (SpeedRtmpNode node : nodes) {
                    // Strict less-than keeps the earlier node on a tie: with times of 40, 25 and
                    // 25 ms, the second node is chosen.
                    if (node.isComplete() && (fastest == null || node.getConnectTime() < fastest.getConnectTime())) {
                        fastest = node;
                    }
                }
                // An empty list, or no completed node, gives onError; both listener methods run on
                // the test thread, not on the main thread.
                if (fastest == null) {
                    listener.onError("\u6240\u6709\u63a8\u6d41\u8282\u70b9\u6d4b\u901f\u5931\u8d25");
                    return;
                }
                fastest.setRecommend(true);
                listener.onFinish(nodes);
            }
        }, "rtmp-speed-test").start();
    }

    private static void testNode(SpeedRtmpNode node) {
        Socket socket = new Socket();
        try {
            URI uri = URI.create(node.getRtmpPath());
            int port = uri.getPort() == -1 ? RTMP_DEFAULT_PORT : uri.getPort();
            long start = System.nanoTime();
            socket.connect(new InetSocketAddress(uri.getHost(), port), CONNECT_TIME_OUT);
            // Elapsed nanoseconds are truncated to whole milliseconds; for example, 42,700,000 ns
            // becomes 42 ms.
            node.setConnectTime(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
            node.setComplete(true);
        } catch (SocketTimeoutException e) {
            // A timeout only sets the timeout flag and does not mark the node complete, so the
            // node cannot be recommended.
            node.setTimeOut(true);
        } catch (IOException | IllegalArgumentException e) {
            LogUtil.e("DWRtmpNodeTool", node.getDesc() + " - " + e.getMessage());
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public interface OnTestSpeedFinishListener {

        void onFinish(ArrayList<SpeedRtmpNode> speedNodes);

        void onError(String error);
    }
}
