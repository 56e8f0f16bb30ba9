// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkMediaPlayer (native FFmpeg player, ijkplayer-java 0.8.x).
// Plain Java: opens the data source for real (http(s) through HttpURLConnection, or a local file / file:// URL) on a
// worker thread, reads duration and video size from the MP4 header (mvhd, tkhd) or the FLV header (a live stream: no
// duration), and plays "virtually": the position follows the clock (SystemClock.uptimeMillis) times the speed. All
// callbacks are delivered on the main Looper, as ijkplayer's event handler does.
package tv.danmaku.ijk.media.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * ijkplayer 的纯 Java 替身：真实打开数据源、解析媒体头，按时钟推进播放位置。
 * <p>
 * Error codes: a source that cannot be opened or read, or whose header is not MP4/FLV, gives
 * {@code onError(-10000, 0)} (ijkplayer's MEDIA_ERROR_IJK_PLAYER). After prepare: onVideoSizeChanged (when a video
 * size is known), onPrepared, then unless option (4, "start-on-prepared") is 0 the player starts and sends info 701,
 * 702, 3 (when there is video) and 10002. seekTo sends 701, then 702 and onSeekComplete. Completion fires on the main
 * Looper when the position reaches the duration; a source without duration (live) completes when its stream ends.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    private static final String TAG = "IjkMediaPlayer";
    /** ijkplayer's MEDIA_ERROR_IJK_PLAYER: the stream could not be opened or read. */
    private static final int MEDIA_ERROR_IJK_PLAYER = -10000;
    private static final int TIMEOUT_MS = 15000;

    private static int logLevel = 4;
    private static String profileLib;

    private enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, STOPPED, ERROR, END }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> options = new HashMap<>();
    private State state = State.IDLE;
    /** Bumped by prepare/stop/reset/release: work and callbacks of an older generation are dropped. */
    private volatile int generation;
    private String dataSource;
    private Reader reader;

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;
    private OnNativeInvokeListener onNativeInvokeListener;

    private long duration;
    private int videoWidth;
    private int videoHeight;
    private boolean hasVideo;
    private boolean startRequested;
    private boolean pausedWhilePreparing;
    private boolean renderingStarted;
    /** Position (ms) at {@link #startedAt}; while not playing, the position itself. */
    private long basePosition;
    private long startedAt;
    private float speed = 1.0f;
    private boolean looping;
    private float leftVolume = 1.0f;
    private float rightVolume = 1.0f;
    private Surface surface;
    private SurfaceHolder display;
    private int audioStreamType;

    private long contentLength = -1;
    private long bytesRead;
    private int bufferedPercent = -1;
    /** (time ms, bytes) of the reads of the last second, for getTcpSpeed. */
    private final ArrayDeque<long[]> recentReads = new ArrayDeque<>();

    private final Runnable completionCheck = new Runnable() {
        @Override
        public void run() {
            OnCompletionListener listener;
            synchronized (IjkMediaPlayer.this) {
                if (state != State.STARTED || duration <= 0) {
                    return;
                }
                long position = getCurrentPosition();
                if (position < duration) {
                    scheduleCompletion();
                    return;
                }
                if (looping) {
                    basePosition = 0;
                    startedAt = SystemClock.uptimeMillis();
                    scheduleCompletion();
                    return;
                }
                basePosition = duration;
                state = State.COMPLETED;
                listener = onCompletionListener;
            }
            if (listener != null) {
                listener.onCompletion(IjkMediaPlayer.this);
            }
        }
    };

    public IjkMediaPlayer() {
    }

    public static void native_setLogLevel(int level) {
        // The level is only stored; it gates the single info log written on prepare (shown while
        // the level is 4 or less) and does not set native FFmpeg logging as ijkplayer does.
        logLevel = level;
    }

    public static void native_profileBegin(String libName) {
        // Only records the library name; no profiling starts, unlike ijkplayer, which begins
        // native profiling.
        profileLib = libName;
    }

    public interface OnNativeInvokeListener {
        boolean onNativeInvoke(int what, Bundle args);
    }

    // ------------------------------------------------------------------ setup

    public synchronized void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        if (state != State.IDLE) {
            throw new IllegalStateException("setDataSource in state " + state);
        }
        dataSource = path;
        state = State.INITIALIZED;
    }

    public synchronized void setOption(int category, String name, long value) {
        // Options are kept under the key "category:name", and only start-on-prepared,
        // max_cached_duration and max-buffer-size of category 4 are ever read back. Every other
        // option, which ijkplayer hands to FFmpeg or its player, has no effect here. A long value
        // and a string value under the same name replace each other.
        options.put(category + ":" + name, value);
    }

    public synchronized void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    private long longOption(int category, String name, long def) {
        Object value = options.get(category + ":" + name);
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public synchronized void setAudioStreamType(int streamType) {
        audioStreamType = streamType;
    }

    public synchronized void setSurface(Surface surface) {
        // Only stored: nothing is rendered to the surface, whereas ijkplayer draws decoded frames
        // on it.
        this.surface = surface;
    }

    public synchronized void setDisplay(SurfaceHolder holder) {
        display = holder;
        surface = holder != null ? holder.getSurface() : null;
    }

    public synchronized void setVolume(float left, float right) {
        // Only stored; there is no audio output to apply the volume to.
        leftVolume = left;
        rightVolume = right;
    }

    public synchronized void setLooping(boolean looping) {
        this.looping = looping;
    }

    public synchronized void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public synchronized void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public synchronized void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public synchronized void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    public synchronized void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    public synchronized void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public synchronized void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public synchronized void setOnNativeInvokeListener(OnNativeInvokeListener listener) {
        onNativeInvokeListener = listener;
    }

    // ------------------------------------------------------------------ control

    public synchronized void prepareAsync() throws IllegalStateException {
        if (state != State.INITIALIZED && state != State.STOPPED) {
            throw new IllegalStateException("prepareAsync in state " + state);
        }
        state = State.PREPARING;
        renderingStarted = false;
        pausedWhilePreparing = false;
        basePosition = 0;
        reader = new Reader(++generation, dataSource);
        reader.start();
    }

    @Override
    public synchronized void start() throws IllegalStateException {
        switch (state) {
            case PREPARING:
                startRequested = true;
                return;
            case COMPLETED:
                basePosition = 0;
                // fall through
            case PREPARED:
            case PAUSED:
                startPlayback();
                return;
            case STARTED:
                return;
            default:
                throw new IllegalStateException("start in state " + state);
        }
    }

    /** Called with the lock held, in PREPARED/PAUSED/COMPLETED. */
    private void startPlayback() {
        state = State.STARTED;
        startedAt = SystemClock.uptimeMillis();
        scheduleCompletion();
        if (!renderingStarted) {
            renderingStarted = true;
            // Buffering start and end are posted back to back on the first start without waiting
            // for any data, whereas ijkplayer sends them as its buffer empties and refills; a
            // later stall in the download never sends 701.
            postInfo(MEDIA_INFO_BUFFERING_START, 0);
            postInfo(MEDIA_INFO_BUFFERING_END, 0);
            if (hasVideo) {
                postInfo(MEDIA_INFO_VIDEO_RENDERING_START, 0);
            }
            postInfo(MEDIA_INFO_AUDIO_RENDERING_START, 0);
        }
    }

    public synchronized void pause() throws IllegalStateException {
        if (state == State.STARTED) {
            basePosition = getCurrentPosition();
            state = State.PAUSED;
            handler.removeCallbacks(completionCheck);
        } else if (state == State.PREPARING) {
            // 准备中暂停：准备完成后不自动开始
            startRequested = false;
            pausedWhilePreparing = true;
        }
    }

    public synchronized void seekTo(long msec) throws IllegalStateException {
        if (state != State.PREPARED && state != State.STARTED && state != State.PAUSED && state != State.COMPLETED) {
            throw new IllegalStateException("seekTo in state " + state);
        }
        long position = Math.max(0, msec);
        if (duration > 0) {
            position = Math.min(position, duration);
        }
        basePosition = position;
        // The seek takes effect at once and completes on the next main-Looper turn without reading
        // at the new position, whereas ijkplayer completes only after its demuxer has seeked and
        // buffered.
        startedAt = SystemClock.uptimeMillis();
        if (state == State.COMPLETED) {
            state = State.PAUSED;
        }
        handler.removeCallbacks(completionCheck);
        postInfo(MEDIA_INFO_BUFFERING_START, 0);
        final int gen = generation;
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnInfoListener info;
                OnSeekCompleteListener seek;
                synchronized (IjkMediaPlayer.this) {
                    if (gen != generation) {
                        return;
                    }
                    scheduleCompletion();
                    info = onInfoListener;
                    seek = onSeekCompleteListener;
                }
                if (info != null) {
                    info.onInfo(IjkMediaPlayer.this, MEDIA_INFO_BUFFERING_END, 0);
                }
                if (seek != null) {
                    seek.onSeekComplete(IjkMediaPlayer.this);
                }
            }
        });
    }

    public synchronized void stop() throws IllegalStateException {
        if (state == State.END) {
            return;
        }
        cancelWork();
        basePosition = 0;
        if (state != State.IDLE && state != State.INITIALIZED) {
            state = State.STOPPED;
        }
    }

    public synchronized void reset() {
        cancelWork();
        state = State.IDLE;
        dataSource = null;
        options.clear();
        duration = 0;
        videoWidth = 0;
        videoHeight = 0;
        hasVideo = false;
        basePosition = 0;
        speed = 1.0f;
    }

    public synchronized void release() {
        cancelWork();
        state = State.END;
        onPreparedListener = null;
        onCompletionListener = null;
        onBufferingUpdateListener = null;
        onSeekCompleteListener = null;
        onVideoSizeChangedListener = null;
        onErrorListener = null;
        onInfoListener = null;
        onNativeInvokeListener = null;
    }

    private void cancelWork() {
        generation++;
        startRequested = false;
        handler.removeCallbacksAndMessages(null);
        if (reader != null) {
            reader.close();
            reader = null;
        }
        recentReads.clear();
        bytesRead = 0;
        contentLength = -1;
        bufferedPercent = -1;
    }

    public synchronized void setSpeed(float speed) {
        if (state == State.STARTED) {
            basePosition = getCurrentPosition();
            startedAt = SystemClock.uptimeMillis();
        }
        this.speed = speed;
        scheduleCompletion();
    }

    public synchronized float getSpeed(float defaultSpeed) {
        return speed > 0 ? speed : defaultSpeed;
    }

    /** Called with the lock held: (re)arms the completion check for the time left at the current speed. */
    private void scheduleCompletion() {
        handler.removeCallbacks(completionCheck);
        if (state == State.STARTED && duration > 0 && speed > 0) {
            long left = Math.max(0, duration - getCurrentPosition());
            handler.postDelayed(completionCheck, (long) Math.ceil(left / speed));
        }
    }

    // ------------------------------------------------------------------ queries

    public synchronized boolean isPlaying() {
        return state == State.STARTED;
    }

    /** True once a source has been prepared (until stop, reset or release). */
    public synchronized boolean isPlayable() {
        return state == State.PREPARED || state == State.STARTED || state == State.PAUSED || state == State.COMPLETED;
    }

    public synchronized long getCurrentPosition() {
        if (state != State.STARTED) {
            return basePosition;
        }
        // The position advances with the clock even when the download stalls or lags behind,
        // whereas ijkplayer's position follows the decoded frames.
        long position = basePosition + (long) ((SystemClock.uptimeMillis() - startedAt) * speed);
        return duration > 0 ? Math.min(position, duration) : position;
    }

    @Override
    public synchronized long getDuration() {
        return duration;
    }

    @Override
    public synchronized int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public synchronized int getVideoHeight() {
        return videoHeight;
    }

    /** Bytes read from the source during the last second. */
    public synchronized long getTcpSpeed() {
        // Uses the wall clock and counts every byte read, including the header probe, whereas
        // ijkplayer reports its native TCP read speed.
        long now = System.currentTimeMillis();
        long sum = 0;
        for (long[] read : recentReads) {
            if (now - read[0] <= 1000) {
                sum += read[1];
            }
        }
        return sum;
    }

    /** Nothing is decoded, so no frame is ever dropped. */
    public float getDropFrameRate() {
        return 0f;
    }

    /**
     * Media time read ahead of the position: the share of the duration that the bytes read cover, minus the
     * position, capped by the options max_cached_duration (ms) and max-buffer-size (bytes).
     */
    public synchronized long getAudioCachedDuration() {
        if (duration <= 0 || contentLength <= 0 || !isPlayable()) {
            return 0;
        }
        long limit = Long.MAX_VALUE;
        long maxCached = longOption(4, "max_cached_duration", 0);
        if (maxCached > 0) {
            limit = maxCached;
        }
        long maxBuffer = longOption(4, "max-buffer-size", 0);
        if (maxBuffer > 0) {
            limit = Math.min(limit, maxBuffer * duration / contentLength);
        }
        // Estimated from byte counts rather than from queued packets as in ijkplayer. For example,
        // with duration 60000 ms, contentLength 6000000, bytesRead 1500000 and position 10000,
        // cached is 15000 - 10000 = 5000 ms. With max-buffer-size 200000, the limit is 200000 *
        // 60000 / 6000000 = 2000, so 2000 is returned.
        long cached = bytesRead * duration / contentLength - getCurrentPosition();
        return Math.max(0, Math.min(cached, limit));
    }

    // ------------------------------------------------------------------ worker results (any thread)

    private void postInfo(final int what, final int extra) {
        final int gen = generation;
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnInfoListener listener;
                synchronized (IjkMediaPlayer.this) {
                    if (gen != generation) {
                        return;
                    }
                    listener = onInfoListener;
                }
                if (listener != null) {
                    listener.onInfo(IjkMediaPlayer.this, what, extra);
                }
            }
        });
    }

    private synchronized void onProbed(final int gen, long durationMs, int width, int height, boolean video) {
        if (gen != generation) {
            return;
        }
        duration = durationMs;
        videoWidth = width;
        videoHeight = height;
        hasVideo = video;
        state = State.PREPARED;
        if (logLevel <= 4) {
            Log.i(TAG, "prepared " + dataSource + " duration=" + durationMs + " size=" + width + "x" + height);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnVideoSizeChangedListener sizeListener;
                OnPreparedListener preparedListener;
                synchronized (IjkMediaPlayer.this) {
                    if (gen != generation) {
                        return;
                    }
                    sizeListener = onVideoSizeChangedListener;
                    preparedListener = onPreparedListener;
                }
                if (sizeListener != null && videoWidth > 0 && videoHeight > 0) {
                    // The sample aspect ratio is always sent as 1:1, since no aspect ratio is read
                    // from the header; ijkplayer reports the stream's own ratio.
                    sizeListener.onVideoSizeChanged(IjkMediaPlayer.this, videoWidth, videoHeight, 1, 1);
                }
                if (preparedListener != null) {
                    preparedListener.onPrepared(IjkMediaPlayer.this);
                }
                synchronized (IjkMediaPlayer.this) {
                    if (gen == generation && state == State.PREPARED
                            && (startRequested || (!pausedWhilePreparing && longOption(4, "start-on-prepared", 1) != 0))) {
                        startRequested = false;
                        startPlayback();
                    }
                }
            }
        });
    }

    private synchronized void onBytesRead(int gen, int count) {
        if (gen != generation) {
            return;
        }
        long now = System.currentTimeMillis();
        bytesRead += count;
        recentReads.addLast(new long[]{now, count});
        while (!recentReads.isEmpty() && now - recentReads.peekFirst()[0] > 1000) {
            recentReads.removeFirst();
        }
        if (contentLength > 0 && onBufferingUpdateListener != null) {
            final int percent = (int) Math.min(100, bytesRead * 100 / contentLength);
            if (percent != bufferedPercent) {
                bufferedPercent = percent;
                final int postGen = gen;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        OnBufferingUpdateListener listener;
                        synchronized (IjkMediaPlayer.this) {
                            if (postGen != generation) {
                                return;
                            }
                            listener = onBufferingUpdateListener;
                        }
                        if (listener != null) {
                            listener.onBufferingUpdate(IjkMediaPlayer.this, percent);
                        }
                    }
                });
            }
        }
    }

    /** End of the source: a stream without duration (live) has ended; a file just finished downloading. */
    private synchronized void onEndOfStream(final int gen) {
        if (gen != generation || duration > 0) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnCompletionListener listener;
                synchronized (IjkMediaPlayer.this) {
                    if (gen != generation || !isPlayable()) {
                        return;
                    }
                    basePosition = getCurrentPosition();
                    state = State.COMPLETED;
                    listener = onCompletionListener;
                }
                if (listener != null) {
                    listener.onCompletion(IjkMediaPlayer.this);
                }
            }
        });
    }

    private synchronized void onFailed(final int gen, Exception e) {
        if (gen != generation) {
            return;
        }
        Log.e(TAG, "open/read " + dataSource + " failed: " + e);
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnErrorListener listener;
                synchronized (IjkMediaPlayer.this) {
                    if (gen != generation) {
                        return;
                    }
                    if (state == State.STARTED) {
                        basePosition = getCurrentPosition();
                    }
                    state = State.ERROR;
                    handler.removeCallbacks(completionCheck);
                    listener = onErrorListener;
                }
                if (listener != null) {
                    listener.onError(IjkMediaPlayer.this, MEDIA_ERROR_IJK_PLAYER, 0);
                }
            }
        });
    }

    private synchronized void setContentLength(int gen, long length) {
        if (gen == generation) {
            contentLength = length;
        }
    }

    // ------------------------------------------------------------------ reading the source

    /** Opens the source, reads its header, then reads the rest as the download. */
    private class Reader extends Thread {
        private final int gen;
        private final String source;
        private volatile InputStream in;
        private volatile HttpURLConnection connection;
        private volatile boolean closed;

        Reader(int gen, String source) {
            super("ijk-reader");
            setDaemon(true);
            this.gen = gen;
            this.source = source;
        }

        /** Marks the reader closed and closes the source on another thread, as closing may wait for a blocked read. */
        void close() {
            closed = true;
            Thread closer = new Thread(new Runnable() {
                @Override
                public void run() {
                    closeSource();
                }
            }, "ijk-close");
            closer.setDaemon(true);
            closer.start();
        }

        private void closeSource() {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        @Override
        public void run() {
            try {
                open();
                DataInputStream data = new DataInputStream(new CountingStream(in));
                probe(data);
                byte[] buffer = new byte[8192];
                // The whole source is read to its end at network speed, regardless of the playback
                // position. As a result, max-buffer-size never pauses the download as it does in
                // ijkplayer, and a live stream is read until it ends.
                while (!closed && data.read(buffer) >= 0) {
                    // 继续下载，CountingStream 记录字节数
                }
                if (!closed) {
                    onEndOfStream(gen);
                }
            } catch (Exception e) {
                if (!closed) {
                    onFailed(gen, e);
                }
            } finally {
                closeSource();
            }
        }

        private void open() throws IOException {
            if (source == null) {
                throw new IOException("no data source");
            }
            String lower = source.toLowerCase();
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                HttpURLConnection conn = (HttpURLConnection) new URL(source).openConnection();
                connection = conn;
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                int code = conn.getResponseCode();
                if (code >= 400) {
                    throw new IOException("HTTP " + code);
                }
                setContentLength(gen, conn.getContentLengthLong());
                in = conn.getInputStream();
            } else {
                File file = lower.startsWith("file:") ? new File(URI.create(source)) : new File(source);
                in = new FileInputStream(file);
                setContentLength(gen, file.length());
            }
            if (closed) {
                throw new IOException("closed");
            }
        }

        private void probe(DataInputStream data) throws IOException {
            byte[] head = new byte[8];
            data.readFully(head, 0, 3);
            if (head[0] == 'F' && head[1] == 'L' && head[2] == 'V') {
                probeFlv(data);
                return;
            }
            data.readFully(head, 3, 5);
            long size = readUInt32(head, 0);
            String type = new String(head, 4, 4, "ISO-8859-1");
            while (true) {
                // A header that is neither FLV nor a run of MP4 boxes, such as an HLS playlist,
                // fails here with error -10000, even though ijkplayer would play it.
                if (!type.matches("[a-zA-Z0-9 ]{4}")) {
                    throw new IOException("unknown media format");
                }
                long headerSize = 8;
                if (size == 1) {
                    size = data.readLong();
                    headerSize = 16;
                }
                if (size < headerSize) {
                    throw new IOException("moov atom not found");
                }
                if ("moov".equals(type)) {
                    byte[] moov = new byte[(int) (size - headerSize)];
                    data.readFully(moov);
                    probeMoov(moov);
                    return;
                }
                skipFully(data, size - headerSize);
                data.readFully(head);
                size = readUInt32(head, 0);
                type = new String(head, 4, 4, "ISO-8859-1");
            }
        }

        /** moov: mvhd gives timescale and duration, the first tkhd with a size gives the video size. */
        private void probeMoov(byte[] moov) throws IOException {
            long durationMs = -1;
            int width = 0;
            int height = 0;
            int pos = 0;
            while (pos + 8 <= moov.length) {
                int size = (int) readUInt32(moov, pos);
                String type = new String(moov, pos + 4, 4, "ISO-8859-1");
                if (size < 8 || pos + size > moov.length) {
                    break;
                }
                if ("mvhd".equals(type)) {
                    int version = moov[pos + 8];
                    int at = pos + 12 + (version == 1 ? 16 : 8);
                    long timescale = readUInt32(moov, at);
                    long units = version == 1 ? readUInt64(moov, at + 4) : readUInt32(moov, at + 4);
                    durationMs = timescale > 0 ? units * 1000 / timescale : 0;
                } else if ("trak".equals(type) && width == 0) {
                    int child = pos + 8;
                    while (child + 8 <= pos + size) {
                        int childSize = (int) readUInt32(moov, child);
                        if (childSize < 8) {
                            break;
                        }
                        if ("tkhd".equals(new String(moov, child + 4, 4, "ISO-8859-1"))) {
                            int version = moov[child + 8];
                            // version/flags, times, track id, reserved, duration, reserved, layer..volume, matrix
                            int at = child + 12 + (version == 1 ? 32 : 20) + 8 + 8 + 36;
                            width = (int) (readUInt32(moov, at) >> 16);
                            height = (int) (readUInt32(moov, at + 4) >> 16);
                        }
                        child += childSize;
                    }
                }
                pos += size;
            }
            if (durationMs < 0) {
                throw new IOException("mvhd not found");
            }
            onProbed(gen, durationMs, width, height, width > 0 && height > 0);
        }

        /** FLV (a live stream): no duration; the video flag of the header and width/height of onMetaData if sent. */
        private void probeFlv(DataInputStream data) throws IOException {
            data.readUnsignedByte();
            int flags = data.readUnsignedByte();
            int headerSize = data.readInt();
            skipFully(data, headerSize - 9 + 4);
            int width = 0;
            int height = 0;
            try {
                int tagType = data.readUnsignedByte();
                int dataSize = (data.readUnsignedByte() << 16) | data.readUnsignedShort();
                skipFully(data, 7);
                byte[] tag = new byte[dataSize];
                data.readFully(tag);
                if (tagType == 18) {
                    // A size is known only when the first tag is an onMetaData script tag;
                    // otherwise width and height stay 0 and no size change is sent, whereas
                    // ijkplayer takes the size from the decoded video.
                    width = (int) amfNumber(tag, "width");
                    height = (int) amfNumber(tag, "height");
                }
            } catch (EOFException e) {
                // 流头之后没有数据：尺寸未知
            }
            // Every FLV gets duration 0 and so is treated as live, even a file whose onMetaData
            // carries a duration that ijkplayer would report.
            onProbed(gen, 0, width, height, (flags & 1) != 0);
        }

        private double amfNumber(byte[] tag, String name) {
            byte[] key = name.getBytes();
            for (int i = 2; i + key.length + 9 <= tag.length; i++) {
                boolean match = tag[i - 2] == 0 && tag[i - 1] == key.length;
                for (int k = 0; match && k < key.length; k++) {
                    match = tag[i + k] == key[k];
                }
                if (match && tag[i + key.length] == 0) {
                    return Double.longBitsToDouble(readUInt64(tag, i + key.length + 1));
                }
            }
            return 0;
        }

        private void skipFully(DataInputStream data, long count) throws IOException {
            while (count > 0) {
                long skipped = data.skip(count);
                if (skipped <= 0) {
                    if (data.read() < 0) {
                        throw new EOFException();
                    }
                    skipped = 1;
                }
                count -= skipped;
            }
        }

        private class CountingStream extends InputStream {
            private final InputStream source;

            CountingStream(InputStream source) {
                this.source = source;
            }

            @Override
            public int read() throws IOException {
                int b = source.read();
                if (b >= 0) {
                    onBytesRead(gen, 1);
                }
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = source.read(b, off, len);
                if (n > 0) {
                    onBytesRead(gen, n);
                }
                return n;
            }
        }
    }

    private static long readUInt32(byte[] b, int at) {
        return ((b[at] & 0xffL) << 24) | ((b[at + 1] & 0xffL) << 16) | ((b[at + 2] & 0xffL) << 8) | (b[at + 3] & 0xffL);
    }

    private static long readUInt64(byte[] b, int at) {
        return (readUInt32(b, at) << 32) | readUInt32(b, at + 4);
    }
}
