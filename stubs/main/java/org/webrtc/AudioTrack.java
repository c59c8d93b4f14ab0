// Stand-in for WebRTC's org.webrtc.AudioTrack: the local audio track a peer connection sends.
package org.webrtc;

public class AudioTrack {
    final String id;
    final AudioSource source;

    AudioTrack(String id, AudioSource source) {
        this.id = id;
        this.source = source;
    }

    public void dispose() {
    }
}
