// Stand-in for WebRTC's org.webrtc.PeerConnectionFactory (native libjingle): makes the signalling-level
// stand-ins (streams, tracks, sources, peer connections); no media engine runs.
package org.webrtc;

import android.content.Context;

import java.util.List;

public class PeerConnectionFactory {
    private static Context applicationContext;

    public static class Options {
    }

    /** false when there is no context to run on. */
    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio, boolean initializeVideo,
                                                   boolean videoHwAcceleration) {
        // The audio, video and hardware-acceleration flags are ignored in this stub; WebRTC passes
        // them to its native initialization, and here only the application context is kept.
        applicationContext = context != null ? context.getApplicationContext() : null;
        return context != null;
    }

    private final Options options;

    public PeerConnectionFactory(Options options) {
        this.options = options;
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id, source);
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        return new VideoSource(capturer);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(iceServers, constraints, observer);
    }
}
