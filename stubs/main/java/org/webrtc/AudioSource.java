// Stand-in for WebRTC's org.webrtc.AudioSource: the microphone source (its processing is the native engine's).
package org.webrtc;

public class AudioSource {
}
