/*
 * Built once per channel join. The constructor configures the audio device module through
 * AudioPipelineConfigurer and then builds the factory, local track, speaker detector and recorder
 * on that module. connect and restartIce create offers, while setRemoteAnswer,
 * addRemoteIceCandidate and createServerAnswer act on the current peer connection. A session
 * counter guards asynchronous callbacks: closePeerConnection bumps it, and isCurrentSession drops
 * results captured with an older value or another connection. release disposes the track and
 * factory before the module they were built on.
 */
package com.ixtefen.android.vodka.engine;

import android.content.Context;

import app.audio.AudioPipelineConfigurer;
import app.audio.AudioStreamProcessor;
import app.audio.PeerEventListener;

import com.ixtefen.android.vodka.model.VodkaLogLevel;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import logging.Logger;

import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

import recording.ExportCallback;

import sdp.SdpObserverAdapter;

import util.LogSanitizer;
import util.SdpFmtpUtil;

/**
 * Owns the media side of one channel: the audio device module built through the audio pipeline, the factory, the
 * local audio track, the speaker detector, the recording cache, and one peer connection at a time. Each new peer
 * connection starts a new session; results of older sessions are dropped. Events go to the PeerEventListener.
 */
public class WebRTCEngine {
    public interface AnswerCallback {
        void onSuccess(String sdp);

        void onFailure(String error);
    }

    private static final String TAG = "WebRTCEngine";
    /** The audio device delivers 10 ms frames. */
    private static final int INPUT_FRAME_MS = 10;

    private final VodkaNetConfigs configs;
    private final PeerEventListener listener;
    private final AudioPipelineConfigurer pipeline;
    private final JavaAudioDeviceModule audioDeviceModule;
    private final PeerConnectionFactory factory;
    private final AudioTrack localTrack;
    private final BuiltinSpeakerDetector speakerDetector;
    private final AudioStreamProcessor recorder;
    private volatile PeerConnection peerConnection;
    /**
     * Bumped each time a peer connection is closed; volatile because WebRTC threads read it in
     * callbacks.
     */
    private volatile int sessionId;

    public <L extends PeerEventListener & BuiltinSpeakerDetector.Listener> WebRTCEngine(
            Context context, VodkaNetConfigs configs, Integer cachedDelayBlocks, L listener) {
        this.configs = configs;
        this.listener = listener;
        pipeline = new AudioPipelineConfigurer(configs, configs.getAudioAecAlg());
        // The cached delay is null when VodkaVoice has no cache value or the cache is disabled.
        pipeline.setCachedDelayBlocks(cachedDelayBlocks);
        JavaAudioDeviceModule.Builder builder = JavaAudioDeviceModule.builder(context).setSampleRate(configs.getAudioOpusSampleRate());
        // The pipeline must set up the builder before the module is created, because the builder's
        // settings are fixed at that point.
        pipeline.configure(builder);
        audioDeviceModule = builder.createAudioDeviceModule();
        Logger.tag(TAG).info("%s", pipeline.describePipeline());
        factory = PeerConnectionFactory.builder().setAudioDeviceModule(audioDeviceModule).createPeerConnectionFactory();
        // The audio source takes its constraints from the same pipeline that configured the
        // module.
        localTrack = factory.createAudioTrack("audio0", factory.createAudioSource(pipeline.buildConstraints(null)));
        speakerDetector = new BuiltinSpeakerDetector(audioDeviceModule, configs.getAudioOpusSampleRate(),
                configs.getAudioVadFrameMs(), INPUT_FRAME_MS, listener);
        speakerDetector.applyConfigs(configs);
        recorder = new AudioStreamProcessor(context, audioDeviceModule, configs);
        recorder.enableRecording();
    }

    /** Replaces the peer connection with a new one carrying the local track; its offer reaches onLocalSdpSetSuccess. */
    public void connect() {
        closePeerConnection();
        // A one-element array lets the observer, which is built before createPeerConnection
        // returns, refer to its own connection. Until the assignment, created[0] is null, so
        // isCurrentSession drops any early callback.
        PeerConnection[] created = new PeerConnection[1];
        // Captured after closePeerConnection has bumped the counter, so this value belongs to the
        // new connection only.
        int session = sessionId;
        created[0] = factory.createPeerConnection(new PeerConnection.RTCConfiguration(), new PeerConnection.Observer() {
            @Override
            public void onIceCandidate(IceCandidate candidate) {
                if (isCurrentSession(WebRTCEngine.this, created[0], session, "onIceCandidate")) listener.onIceCandidate(candidate);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                if (isCurrentSession(WebRTCEngine.this, created[0], session, "onIceConnectionChange")) listener.onStatusChanged(state);
            }

            @Override
            public void onAddStream(MediaStream stream) {
                if (isCurrentSession(WebRTCEngine.this, created[0], session, "onAddStream")) listener.onAddRemoteStream(stream);
            }

            @Override
            public void onRemoveStream(MediaStream stream) {
                // Stream removal is passed on without the session check that the other events get.
                listener.onRemoveRemoteStream();
            }
        });
        created[0].addTrack(localTrack);
        peerConnection = created[0];
        createOffer(created[0], session, false);
    }

    /** A new offer with fresh ICE credentials on the current peer connection; it reaches onIceRestartSdpSetSuccess. */
    public void restartIce() {
        PeerConnection pc = peerConnection;
        // A restart reuses the current session, so its results stay valid unless connect or
        // release runs first.
        if (pc != null) createOffer(pc, sessionId, true);
    }

    private void createOffer(PeerConnection pc, int session, boolean iceRestart) {
        MediaConstraints constraints = new MediaConstraints();
        // The same path serves both cases; the IceRestart constraint is "true" or "false" as
        // given.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", String.valueOf(iceRestart)));
        pc.createOffer(new SdpObserverAdapter() {
            @Override
            public void onCreateSuccess(SessionDescription offer) {
                if (!isCurrentSession(WebRTCEngine.this, pc, session, "createOffer.onCreateSuccess")) return;
                pc.setLocalDescription(new SdpObserverAdapter() {
                    @Override
                    public void onSetSuccess() {
                        // Checked again because the connection may have been replaced between
                        // creating the offer and setting it.
                        if (!isCurrentSession(WebRTCEngine.this, pc, session, "createOffer.setLocalDescription")) return;
                        if (iceRestart) listener.onIceRestartSdpSetSuccess(offer);
                        else listener.onLocalSdpSetSuccess(offer);
                    }

                    @Override
                    public void onSetFailure(String error) {
                        // Set and create failures are passed on without a session check.
                        listener.onLocalSdpSetFailure(error);
                    }
                }, offer);
            }

            @Override
            public void onCreateFailure(String error) {
                listener.onLocalSdpCreateFailure(error);
            }
        }, constraints);
    }

    /** Applies the server's answer to our offer. */
    public void setRemoteAnswer(String sdp) {
        PeerConnection pc = peerConnection;
        if (pc == null) return;
        pc.setRemoteDescription(new SdpObserverAdapter() {
            @Override
            public void onSetFailure(String error) {
                Logger.tag(TAG).error("Set remote answer failed: %s", error);
            }
        }, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        PeerConnection pc = peerConnection;
        if (pc != null) pc.addIceCandidate(candidate);
    }

    /** Answers an offer the server sent; the fixed answer set locally reaches the callback. */
    public void createServerAnswer(String offerSdp, AnswerCallback callback) {
        PeerConnection pc = peerConnection;
        // The session is captured before the asynchronous set, to go with the answer observer.
        int session = sessionId;
        if (pc == null) {
            callback.onFailure("no peer connection");
            return;
        }
        pc.setRemoteDescription(new SdpObserverAdapter() {
            @Override
            public void onSetSuccess() {
                // CreateAnswerObserver receives the engine, connection, captured session and
                // callback.
                pc.createAnswer(new CreateAnswerObserver(WebRTCEngine.this, pc, session, callback), new MediaConstraints());
            }

            @Override
            public void onSetFailure(String error) {
                callback.onFailure(error);
            }
        }, new SessionDescription(SessionDescription.Type.OFFER, offerSdp));
    }

    public void setMicrophoneEnabled(boolean enabled) {
        // The microphone is enabled by unmuting the device module, so the track stays attached
        // while muted.
        audioDeviceModule.setMicrophoneMute(!enabled);
    }

    public void setSpeakerMuted(boolean muted) {
        audioDeviceModule.setSpeakerMute(muted);
    }

    public void exportLastRecording(ExportCallback callback) {
        recorder.exportLastRecording(callback);
    }

    private void closePeerConnection() {
        // The counter is bumped before disposal, so callbacks arriving during or after it no
        // longer match.
        sessionId++;
        PeerConnection pc = peerConnection;
        peerConnection = null;
        if (pc != null) pc.dispose();
    }

    /** Ends the media side for good. */
    public void release() {
        closePeerConnection();
        speakerDetector.stop();
        recorder.release();
        localTrack.dispose();
        factory.dispose();
        audioDeviceModule.release();
    }

    static boolean isCurrentSession(WebRTCEngine engine, PeerConnection pc, int sessionId, String where) {
        // Compares object identity as well as the counter; a null connection never counts as
        // current.
        boolean current = pc != null && pc == engine.peerConnection && sessionId == engine.sessionId;
        if (!current) Logger.tag(TAG).debug("Dropped %s of an old session %d", where, sessionId);
        return current;
    }

    static boolean isVerboseLogging(WebRTCEngine engine) {
        // Verbose when the configured level's value is at or below Verbose's.
        return engine.configs.getLogLevel() <= VodkaLogLevel.Verbose.getValue();
    }

    /** The answer with its Opus fmtp line replaced by the parameters the net configs ask for. */
    static SessionDescription fixAnswerSdp(WebRTCEngine engine, SessionDescription answer) {
        // Finds Opus's payload type: "a=rtpmap:111 opus/48000/2" gives 111. Without an Opus
        // rtpmap, the answer is returned unchanged.
        java.util.regex.Matcher opus = java.util.regex.Pattern.compile("a=rtpmap:(\\d+) opus/").matcher(answer.description);
        if (!opus.find()) return answer;
        String fmtp = "a=fmtp:" + opus.group(1) + " " + SdpFmtpUtil.normalizeFmtp(SdpFmtpUtil.buildFmtpLine(engine.configs));
        // Replaces only up to the end of the line, so "a=fmtp:111 minptime=10" becomes "a=fmtp:111
        // " plus the normalized configured line. With no fmtp line for that payload, nothing
        // changes.
        String fixed = answer.description.replaceAll("a=fmtp:" + opus.group(1) + " [^\\r\\n]*", fmtp);
        Logger.tag(TAG).debug("Answer fmtp fixed: %s", LogSanitizer.sanitize(fmtp));
        return new SessionDescription(answer.type, fixed);
    }
}
