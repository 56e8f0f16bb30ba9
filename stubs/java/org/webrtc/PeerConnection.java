// Stand-in for WebRTC's org.webrtc.PeerConnection (native libjingle), at signalling level: createOffer writes real
// SDP text (an m=audio / m=video section for each local track kind or OfferTo* constraint), set*Description stores
// the descriptions; the local one starts ICE gathering (one host candidate on 127.0.0.1, from a UDP socket bound
// there, per m-line), the remote one adds the remote stream (a track per m=audio / m=video), and once both are set
// the ICE connection goes CHECKING then CONNECTED. Observers are called on the connection's signaling thread.
package org.webrtc;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PeerConnection {
    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onIceCandidatesRemoved(IceCandidate[] candidates);
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ICE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * The servers are stored and never read, so only the loopback host candidate is gathered, with
     * no server-reflexive or relay candidates as WebRTC would gather.
     */
    private final List<IceServer> iceServers;
    private final MediaConstraints constraints;
    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "webrtc-signaling");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final List<MediaStream> localStreams = new LinkedList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final String iceUfrag = randomString(4);
    private final String icePwd = randomString(24);
    private final String fingerprint = fingerprint();
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private SignalingState signalingState = SignalingState.STABLE;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private DatagramSocket hostSocket;
    private boolean connected;

    PeerConnection(List<IceServer> iceServers, MediaConstraints constraints, Observer observer) {
        this.iceServers = iceServers;
        this.constraints = constraints;
        this.observer = observer;
    }

    public synchronized boolean addStream(MediaStream stream) {
        // The stream is only listed for the next offer, with nothing signalled, whereas WebRTC
        // raises onRenegotiationNeeded once a stream is added.
        return localStreams.add(stream);
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints offerConstraints) {
        signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                String sdp;
                synchronized (PeerConnection.this) {
                    if (signalingState == SignalingState.CLOSED) {
                        sdpObserver.onCreateFailure("PeerConnection is closed");
                        return;
                    }
                    sdp = writeOffer(offerConstraints);
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
            }
        });
    }

    private String writeOffer(MediaConstraints offerConstraints) {
        List<AudioTrack> audio = new ArrayList<>();
        List<VideoTrack> video = new ArrayList<>();
        StringBuilder labels = new StringBuilder();
        for (MediaStream stream : localStreams) {
            audio.addAll(stream.audioTracks);
            video.addAll(stream.videoTracks);
            labels.append(' ').append(stream.label);
        }
        boolean receiveAudio = "true".equals(offerConstraints.find("OfferToReceiveAudio"));
        boolean receiveVideo = "true".equals(offerConstraints.find("OfferToReceiveVideo"));
        boolean hasAudio = !audio.isEmpty() || receiveAudio;
        boolean hasVideo = !video.isEmpty() || receiveVideo;
        String streamLabel = localStreams.isEmpty() ? "" : localStreams.get(0).label;
        String cname = randomString(16);

        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + sessionId + " 2 IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        line(sdp, "a=group:BUNDLE" + (hasAudio ? " audio" : "") + (hasVideo ? " video" : ""));
        line(sdp, "a=msid-semantic: WMS" + labels);
        if (hasAudio) {
            media(sdp, "audio", "111", "opus/48000/2", !audio.isEmpty(), receiveAudio, cname, streamLabel,
                    audio.isEmpty() ? null : audio.get(0).id);
        }
        if (hasVideo) {
            media(sdp, "video", "96", "VP8/90000", !video.isEmpty(), receiveVideo, cname, streamLabel,
                    video.isEmpty() ? null : video.get(0).id);
        }
        return sdp.toString();
    }

    private void media(StringBuilder sdp, String kind, String payload, String codec, boolean send, boolean receive,
                       String cname, String streamLabel, String trackId) {
        line(sdp, "m=" + kind + " 9 UDP/TLS/RTP/SAVPF " + payload);
        line(sdp, "c=IN IP4 0.0.0.0");
        line(sdp, "a=rtcp:9 IN IP4 0.0.0.0");
        line(sdp, "a=ice-ufrag:" + iceUfrag);
        line(sdp, "a=ice-pwd:" + icePwd);
        line(sdp, "a=fingerprint:sha-256 " + fingerprint);
        line(sdp, "a=setup:actpass");
        line(sdp, "a=mid:" + kind);
        line(sdp, "a=" + (send && receive ? "sendrecv" : send ? "sendonly" : "recvonly"));
        line(sdp, "a=rtcp-mux");
        line(sdp, "a=rtpmap:" + payload + " " + codec);
        if (send) {
            // A new SSRC is drawn on every offer, as is the cname, whereas WebRTC keeps a sender's
            // SSRC and the connection's cname across renegotiations.
            long ssrc = RANDOM.nextInt() & 0xffffffffL;
            line(sdp, "a=ssrc:" + ssrc + " cname:" + cname);
            line(sdp, "a=ssrc:" + ssrc + " msid:" + streamLabel + " " + trackId);
        }
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                String error = applyDescription(sdp, true);
                if (error != null) {
                    sdpObserver.onSetFailure(error);
                    return;
                }
                observer.onSignalingChange(signalingState);
                sdpObserver.onSetSuccess();
                gatherCandidates(sdp.description);
                connectIfReady();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                String error = applyDescription(sdp, false);
                if (error != null) {
                    sdpObserver.onSetFailure(error);
                    return;
                }
                observer.onSignalingChange(signalingState);
                sdpObserver.onSetSuccess();
                observer.onAddStream(remoteStream(sdp.description));
                connectIfReady();
            }
        });
    }

    /** Checks the type against the signaling state and stores the description; returns an error or null. */
    private synchronized String applyDescription(SessionDescription sdp, boolean local) {
        if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")) {
            return "SessionDescription is NULL or not SDP.";
        }
        SessionDescription.Type type = sdp.type;
        SignalingState next;
        // Only an offer from STABLE and an answer to the other side's offer are accepted, so
        // HAVE_LOCAL_PRANSWER and HAVE_REMOTE_PRANSWER are never reached, while WebRTC also
        // accepts provisional answers.
        if (type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
            next = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        } else if (type == SessionDescription.Type.ANSWER
                && signalingState == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)) {
            next = SignalingState.STABLE;
        } else {
            return "Called in wrong state: " + signalingState + " for " + type.canonicalForm();
        }
        signalingState = next;
        if (local) {
            localDescription = sdp;
        } else {
            remoteDescription = sdp;
        }
        return null;
    }

    private void gatherCandidates(String sdp) {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        int port;
        synchronized (this) {
            try {
                if (hostSocket == null) {
                    hostSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
                }
                port = hostSocket.getLocalPort();
            } catch (IOException e) {
                port = -1;
            }
        }
        if (port > 0) {
            List<String> mids = mids(sdp);
            for (int i = 0; i < mids.size(); i++) {
                observer.onIceCandidate(new IceCandidate(mids.get(i), i, "candidate:" + (i + 1)
                        + " 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0 ufrag " + iceUfrag));
            }
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void connectIfReady() {
        synchronized (this) {
            if (connected || localDescription == null || remoteDescription == null
                    || signalingState == SignalingState.CLOSED) {
                return;
            }
            connected = true;
        }
        // No connectivity checks are sent: the state goes CHECKING then CONNECTED as soon as both
        // descriptions are set, with or without remote candidates, unlike WebRTC, which connects
        // only after a check succeeds.
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    /** The remote stream: its label from msid, an audio/video track for each m=audio/m=video section. */
    private MediaStream remoteStream(String sdp) {
        // Track ids are made up as label plus a0, v0 and so on, not read from the remote msid
        // lines as WebRTC does, and every remote description adds a new stream, even on
        // renegotiation.
        String label = "default";
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=msid-semantic:")) {
                String[] parts = line.trim().split(" ");
                if (parts.length > 2) {
                    label = parts[2];
                }
            }
        }
        MediaStream stream = new MediaStream(label);
        int audio = 0;
        int video = 0;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=audio")) {
                stream.addTrack(new AudioTrack(label + "a" + audio++, null));
            } else if (line.startsWith("m=video")) {
                stream.addTrack(new VideoTrack(label + "v" + video++, null));
            }
        }
        return stream;
    }

    private static List<String> mids(String sdp) {
        List<String> mids = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=mid:")) {
                mids.add(line.substring("a=mid:".length()).trim());
            }
        }
        return mids;
    }

    /**
     * A candidate is only kept in the list: no check is ever sent to it.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || signalingState == SignalingState.CLOSED) {
            return false;
        }
        return remoteCandidates.add(candidate);
    }

    /** Closes the connection (signaling and ICE go CLOSED) and stops the signaling thread. */
    public void dispose() {
        synchronized (this) {
            if (signalingState == SignalingState.CLOSED) {
                return;
            }
            signalingState = SignalingState.CLOSED;
            if (hostSocket != null) {
                hostSocket.close();
                hostSocket = null;
            }
        }
        signalingThread.shutdownNow();
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
        observer.onSignalingChange(SignalingState.CLOSED);
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }

    private static String randomString(int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(ICE_CHARS.charAt(RANDOM.nextInt(ICE_CHARS.length())));
        }
        return text.toString();
    }

    /** SHA-256 of a random key, as the DTLS certificate fingerprint. */
    private static String fingerprint() {
        // No certificate exists and no DTLS handshake runs, so this fingerprint matches nothing a
        // peer could verify, unlike WebRTC's, which hashes its DTLS certificate.
        byte[] key = new byte[64];
        RANDOM.nextBytes(key);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
            StringBuilder text = new StringBuilder();
            for (byte b : digest) {
                if (text.length() > 0) {
                    text.append(':');
                }
                text.append(String.format("%02X", b & 0xff));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
