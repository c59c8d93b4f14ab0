// Stand-in for WebRTC's org.webrtc.MediaConstraints: key/value settings for audio sources and offers.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Only the mandatory list exists here; WebRTC's class also has an optional one.
     */
    public final List<KeyValuePair> mandatory = new ArrayList<>();

    /** The value of a mandatory key, or null. */
    String get(String key) {
        for (KeyValuePair pair : mandatory) if (pair.key.equals(key)) return pair.value;
        return null;
    }
}
