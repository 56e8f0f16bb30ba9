// Stand-in for the push SDK's native push client (camera capture, GPU filters, encoder, RTMP muxer); see the class comment.
package com.bokecc.sdk.mobile.push.client;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.bokecc.sdk.mobile.push.core.DWPushConfig;
import com.bokecc.sdk.mobile.push.core.listener.DWConnectionListener;
import com.bokecc.sdk.mobile.push.filter.audio.VolumeFilter;
import com.bokecc.sdk.mobile.push.filter.video.BeautyFilter;
import com.bokecc.sdk.mobile.push.tools.CameraHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the push SDK's native push client (camera capture, GPU filters, encoder, RTMP muxer). It opens
 * the camera through {@link CameraHelper} and shows its preview on the given SurfaceTexture (android.hardware.Camera),
 * keeps the filters it is given, and "pushes" by holding a plain TCP connection to the RTMP URL's host and port:
 * it sends one line naming the URL, then one frame of bitrate/fps zero bytes per frame interval through a bounded
 * send buffer. The connection listener is called on the main thread: onOpenConnectionResult(0) once connected
 * (-1 when the connection cannot be made), onWriteError(9) when the connection drops, onCloseConnectionResult(0)
 * on stopPushing.
 */
public class PushClient {

    private static final int[][] RESOLUTIONS = {{640, 360}, {854, 480}, {1280, 720}};
    private static final int BUFFER_FRAMES = 50;
    private static final int RTMP_DEFAULT_PORT = 1935;
    private static final int WRITE_ERROR_CONNECTION_CLOSED = 9;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DWPushConfig config;
    private int width, height;
    private BeautyFilter beautyFilter, appliedBeautyFilter;
    private VolumeFilter volumeFilter;
    private int appliedVolume;
    private DWConnectionListener connectionListener;
    private SurfaceTexture previewTexture;
    private boolean cameraTexture;
    private Pusher pusher;

    public boolean prepare(DWPushConfig config) {
        this.config = config;
        int[] size = RESOLUTIONS[Math.max(0, Math.min(config.videoResolution, RESOLUTIONS.length - 1))];
        boolean portrait = config.orientation == 1;
        width = portrait ? size[1] : size[0];
        height = portrait ? size[0] : size[1];
        return openCamera(config.cameraType) != null;
    }

    private Camera openCamera(int facing) {
        Camera camera = CameraHelper.getInstance().open(facing);
        if (camera == null) {
            camera = CameraHelper.getInstance().open(1 - facing);
        }
        return camera;
    }

    public boolean startPreview(SurfaceTexture texture, int w, int h) {
        Camera camera = CameraHelper.getInstance().getCamera();
        if (camera == null) {
            return false;
        }
        try {
            camera.setPreviewTexture(texture);
            camera.startPreview();
            previewTexture = texture;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public void updatePreviewSize(int w, int h) {
        Camera camera = CameraHelper.getInstance().getCamera();
        if (camera != null && previewTexture != null) {
            previewTexture.setDefaultBufferSize(w, h);
        }
    }

    public void stopPreview() {
        Camera camera = CameraHelper.getInstance().getCamera();
        if (camera != null) {
            camera.stopPreview();
        }
        previewTexture = null;
    }

    public boolean switchCamera() {
        int facing = CameraHelper.getInstance().getFacing();
        if (facing < 0) {
            return false;
        }
        SurfaceTexture texture = previewTexture;
        if (CameraHelper.getInstance().open(1 - facing) == null) {
            openCamera(facing);
            if (texture != null) {
                startPreview(texture, width, height);
            }
            return false;
        }
        if (texture != null) {
            startPreview(texture, width, height);
        }
        return true;
    }

    /** Turns the torch on or off; false when the camera has no torch. */
    public boolean toggleFlash() {
        Camera camera = CameraHelper.getInstance().getCamera();
        if (camera == null) {
            return false;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            boolean on = Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public void markCameraTexture() {
        cameraTexture = true;
    }

    public void setBeautyFilter(BeautyFilter filter) {
        beautyFilter = filter;
    }

    public BeautyFilter getBeautyFilter() {
        return beautyFilter;
    }

    public void setVolumeFilter(VolumeFilter filter) {
        volumeFilter = filter;
        applyVolume();
    }

    public VolumeFilter getVolumeFilter() {
        return volumeFilter;
    }

    public void applyVolume() {
        appliedVolume = volumeFilter == null ? 1 : volumeFilter.getVolume();
    }

    public void applyFilters() {
        appliedBeautyFilter = beautyFilter;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Share of the send buffer that is free (1 when every frame has been sent). */
    public float getFreeBufferPercent() {
        Pusher p = pusher;
        return p == null ? 1f : (float) p.buffer.remainingCapacity() / BUFFER_FRAMES;
    }

    public void setConnectionListener(DWConnectionListener listener) {
        connectionListener = listener;
    }

    public synchronized void startPushing(String rtmpUrl) {
        if (pusher != null) {
            return;
        }
        pusher = new Pusher(rtmpUrl);
        pusher.start();
    }

    public synchronized void stopPushing() {
        if (pusher == null) {
            return;
        }
        pusher.close();
        pusher = null;
        post(new Runnable() {
            @Override
            public void run() {
                if (connectionListener != null) {
                    connectionListener.onCloseConnectionResult(0);
                }
            }
        });
    }

    public void prepareScreen(DWPushConfig config) {
        this.config = config;
        width = RESOLUTIONS[RESOLUTIONS.length - 1][0];
        height = RESOLUTIONS[RESOLUTIONS.length - 1][1];
    }

    public void startScreenCapture() {
    }

    public void resumeCapture() {
    }

    public void startVideo() {
    }

    public void destroy() {
        stopPushing();
        stopPreview();
        CameraHelper.getInstance().release();
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    /** One RTMP "connection": a TCP socket fed with frames from a bounded buffer. */
    private class Pusher extends Thread {

        final ArrayBlockingQueue<byte[]> buffer = new ArrayBlockingQueue<>(BUFFER_FRAMES);
        private final String url;
        private final Socket socket = new Socket();
        private volatile boolean stopped;

        Pusher(String url) {
            super("push-client");
            this.url = url;
        }

        @Override
        public void run() {
            OutputStream out;
            try {
                URI uri = URI.create(url);
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? RTMP_DEFAULT_PORT : uri.getPort()), 5000);
                out = socket.getOutputStream();
                out.write(("connect " + url + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException | RuntimeException e) {
                if (!stopped) {
                    result(-1, false);
                }
                return;
            }
            result(0, false);
            int fps = Math.max(1, config.fps);
            int frameSize = Math.max(1, config.bitrate / 8 / fps);
            long interval = 1000L / fps;
            long next = System.currentTimeMillis();
            try {
                while (!stopped) {
                    long now = System.currentTimeMillis();
                    if (now >= next) {
                        buffer.offer(new byte[frameSize]);
                        next += interval;
                    }
                    byte[] frame = buffer.poll(Math.max(1, next - now), TimeUnit.MILLISECONDS);
                    if (frame != null) {
                        out.write(frame);
                        out.flush();
                    }
                }
            } catch (IOException e) {
                if (!stopped) {
                    result(WRITE_ERROR_CONNECTION_CLOSED, true);
                }
            } catch (InterruptedException e) {
                // closed
            } finally {
                closeSocket();
            }
        }

        private void result(final int code, final boolean writeError) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (connectionListener == null || stopped) {
                        return;
                    }
                    if (writeError) {
                        connectionListener.onWriteError(code);
                    } else {
                        connectionListener.onOpenConnectionResult(code);
                    }
                }
            });
        }

        void close() {
            stopped = true;
            interrupt();
            closeSocket();
        }

        private void closeSocket() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
