// Stand-in for the WebRTC fork's org.webrtc.PeerConnectionFactory (the native media engine can't run here): makes
// the stand-in peer connections, sources and tracks; no optional native module (AECM, mic-touch detector, RNNoise,
// SpeexDSP) is compiled in.
package org.webrtc;

import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    public static class Builder {
        public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
            return this;
        }

        /**
         * Needs no PeerConnectionFactory.initialize call first, unlike WebRTC's, and ignores the
         * audio device module set above.
         */
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static boolean isAecmSupported() {
        return false;
    }

    public static boolean isMicTouchDetectorSupported() {
        return false;
    }

    public static boolean isRnnNoiseSuppressionSupported() {
        return false;
    }

    public static boolean isSpeexDspSupported() {
        return false;
    }

    /**
     * The constraints are ignored here.
     */
    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public void dispose() {
    }
}
