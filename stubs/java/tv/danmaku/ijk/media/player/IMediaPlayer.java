// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IMediaPlayer (native player API, ijkplayer-java 0.8.x):
// the constants and listener interfaces the SDK uses, implemented by the plain-Java IjkMediaPlayer stand-in.
package tv.danmaku.ijk.media.player;

/**
 * 播放器接口：回调接口与信息常量。
 */
public interface IMediaPlayer {
    int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    int MEDIA_INFO_BUFFERING_START = 701;
    int MEDIA_INFO_BUFFERING_END = 702;
    int MEDIA_INFO_NETWORK_BANDWIDTH = 703;
    int MEDIA_INFO_AUDIO_RENDERING_START = 10002;

    /**
     * Only four player methods are declared here; ijkplayer's IMediaPlayer also declares
     * prepareAsync, pause, seekTo and the listener setters.
     */
    long getDuration();

    void start() throws IllegalStateException;

    int getVideoWidth();

    int getVideoHeight();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }
}
