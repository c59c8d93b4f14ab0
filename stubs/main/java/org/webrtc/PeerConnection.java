// Stand-in for WebRTC's org.webrtc.PeerConnection (the native media engine can't run here). Plain in-memory work on
// its own signaling thread: offers and answers are SDP text built from the local track and a fresh ICE ufrag/pwd,
// setting the local description gathers one loopback host candidate, and ICE counts as connected once both
// descriptions are set and the remote side has a candidate (in its SDP or trickled); a remote audio section then
// shows up as a remote stream.
package org.webrtc;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    /**
     * Only four callbacks here; WebRTC's Observer also reports signaling, gathering, data channel
     * and renegotiation events.
     */
    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState state);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);
    }

    /**
     * No fields here, and createPeerConnection ignores it; WebRTC's configuration is built from
     * the list of ICE servers.
     */
    public static class RTCConfiguration {
    }

    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "PeerConnectionSignaling");
        thread.setDaemon(true);
        return thread;
    });
    private String ufrag = newToken(4);
    private String pwd = newToken(22);
    private AudioTrack track;
    private SessionDescription local;
    private SessionDescription remote;
    private boolean remoteCandidate;
    private MediaStream remoteStream;
    private IceConnectionState state = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    private static String newToken(int length) {
        return UUID.randomUUID().toString().replace("-", "").substring(0, length);
    }

    /**
     * Keeps one track and replaces any earlier one; WebRTC's addTrack adds a sender per track and
     * returns that RtpSender.
     */
    public void addTrack(AudioTrack track) {
        this.track = track;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            if ("true".equals(constraints.get("IceRestart"))) {
                ufrag = newToken(4);
                pwd = newToken(22);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp("actpass")));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            if (remote == null || remote.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("no remote offer");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp("active")));
            }
        });
    }

    private String sdp(String setup) {
        return "v=0\r\no=- " + Math.abs(ufrag.hashCode()) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "a=group:BUNDLE 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\n"
                + "a=ice-ufrag:" + ufrag + "\r\na=ice-pwd:" + pwd + "\r\na=ice-options:trickle\r\n"
                + "a=setup:" + setup + "\r\na=mid:0\r\n" + (track == null ? "a=recvonly" : "a=sendrecv\r\na=msid:- " + track.id)
                + "\r\na=rtcp-mux\r\na=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n";
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        signalingThread.execute(() -> {
            if (state == IceConnectionState.CLOSED) {
                sdpObserver.onSetFailure("closed");
                return;
            }
            local = description;
            sdpObserver.onSetSuccess();
            // One loopback host candidate is reported on every call, on port 9000 plus the ufrag
            // hash mod 1000 (9000 to 9999); WebRTC gathers candidates from the device's interfaces
            // and ICE servers.
            observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + (9000 + Math.abs(ufrag.hashCode()) % 1000) + " typ host"));
            checkIce();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        signalingThread.execute(() -> {
            // Only a leading v=0 is checked, and an answer is taken with no local offer; WebRTC
            // parses the whole SDP and fails an answer in the stable state.
            if (state == IceConnectionState.CLOSED || description.description == null
                    || !description.description.startsWith("v=0")) {
                sdpObserver.onSetFailure("invalid remote description");
                return;
            }
            remote = description;
            remoteCandidate |= description.description.contains("a=candidate:");
            sdpObserver.onSetSuccess();
            if (remoteStream == null && description.description.contains("m=audio")) {
                remoteStream = new MediaStream();
                observer.onAddStream(remoteStream);
            }
            checkIce();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // Only the candidate: prefix is checked, and no remote description is needed; WebRTC
        // parses the line and returns false until a remote description is set.
        if (candidate == null || candidate.sdp == null || !candidate.sdp.startsWith("candidate:")) return false;
        signalingThread.execute(() -> {
            remoteCandidate = true;
            checkIce();
        });
        return true;
    }

    private void checkIce() {
        // CONNECTED holds until dispose, and COMPLETED, FAILED or DISCONNECTED are never reported,
        // unlike WebRTC's ICE agent.
        if (state == IceConnectionState.CONNECTED || state == IceConnectionState.CLOSED || local == null || remote == null) return;
        setState(remoteCandidate ? IceConnectionState.CONNECTED : IceConnectionState.CHECKING);
    }

    private void setState(IceConnectionState next) {
        if (state == next) return;
        state = next;
        observer.onIceConnectionChange(next);
    }

    public void dispose() {
        signalingThread.execute(() -> {
            state = IceConnectionState.CLOSED;
            if (remoteStream != null) observer.onRemoveStream(remoteStream);
        });
        signalingThread.shutdown();
    }
}
