// Stand-in for WebRTC's org.webrtc.MediaConstraints (native libjingle): key/value constraints; the PeerConnection stand-in reads
// OfferToReceiveAudio/OfferToReceiveVideo from them when it writes an offer.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return key + ": " + value;
        }
    }

    public final List<KeyValuePair> mandatory = new LinkedList<>();
    public final List<KeyValuePair> optional = new LinkedList<>();

    /** The value of key, mandatory first, or null. */
    String find(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.key.equals(key)) {
                return pair.value;
            }
        }
        for (KeyValuePair pair : optional) {
            if (pair.key.equals(key)) {
                return pair.value;
            }
        }
        return null;
    }
}
