// Stand-in for WebRTC's org.webrtc.AudioTrack: the local audio track a peer connection sends.
package org.webrtc;

public class AudioTrack {
    final String id;

    AudioTrack(String id) {
        this.id = id;
    }

    /**
     * An empty body here, while WebRTC's dispose releases the native track.
     */
    public void dispose() {
    }
}
