// Stand-in for WebRTC's org.webrtc.AudioSource: the microphone source with its processing constraints.
package org.webrtc;

public class AudioSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }
}
