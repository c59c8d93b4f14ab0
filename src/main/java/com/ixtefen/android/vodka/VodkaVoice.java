/*
 * Drives one channel join from start to finish. joinChannel marks the session started and then, on
 * a TaskRunner thread, logs in, builds the event reporter, tunes heap trimming and the native
 * watchdog, and connects signaling. onTcpReady creates the WebRTCEngine and a peer connection. Its
 * offer becomes the join request, and onJoinResult applies the answer and either reports success
 * or completes a reconnect. Failures end in failJoin or teardown, which release the engine,
 * disconnect signaling and reset the session. Callbacks arrive on other threads, so the volatile
 * fields are copied into locals before use.
 */
package com.ixtefen.android.vodka;

import android.content.Context;

import app.audio.AecDelayCache;
import app.audio.PeerEventListener;
import app.audio.heaptrim.HeapTrimmer;
import app.vodka.SignalingClient;
import app.vodka.VodkaEventReporter;
import app.vodka.VodkaLoginClient;

import audio.route.AudioRouteManager;

import com.ixtefen.android.vodka.diagnostics.VodkaNativeDiagnostics;
import com.ixtefen.android.vodka.engine.BuiltinSpeakerDetector;
import com.ixtefen.android.vodka.engine.WebRTCEngine;
import com.ixtefen.android.vodka.model.ChannelState;
import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.LoginResponseResult;
import com.ixtefen.android.vodka.model.VodkaConfig;
import com.ixtefen.android.vodka.model.VodkaConnectState;
import com.ixtefen.android.vodka.model.VodkaLogLevel;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.model.VoiceAccountInfo;
import com.ixtefen.android.vodka.model.unity.BaseResult;
import com.ixtefen.android.vodka.model.unity.ChannelType;
import com.ixtefen.android.vodka.model.unity.ReconnectResult;

import java.util.Arrays;
import java.util.List;

import logging.Logger;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import prototcp.Signalingservice;

import util.TaskRunner;

/**
 * The voice chat API the game creates: one account in one channel at a time. {@link #joinChannel} logs in, connects
 * to signaling and joins with an offer; join progress goes to the {@link JoinStateListener}, error and account codes
 * (an {@link ErrorCode}'s code) to the {@link CodeListener}, and events to the {@link FlagListener} as a flag and
 * "event:detail": member:ID (joined true, left false), speaking:ID, muted:ID (that member muted us, or unmuted us),
 * mute:IDS (our mute or unmute request went out), reported:ID, route:KEY (the audio route changed), export:PATH
 * (a recording export ended) and left:CHANNEL.
 */
public class VodkaVoice implements SignalingClient.SignalingListener, PeerEventListener, BuiltinSpeakerDetector.Listener {
    /**
     * Sent to the login client with every login.
     */
    static final String SDK_VERSION = "1.0.0";
    private static final String TAG = "VodkaVoice";

    private final Context context;
    private final VodkaConfig config;
    private final JoinStateListener joinListener;
    private final CodeListener codeListener;
    private final FlagListener flagListener;
    private final ChannelSession session = new ChannelSession();
    private final AudioRouteManager routeManager;
    private final HeapTrimmer heapTrimmer = new HeapTrimmer();
    /**
     * Set on the login thread and read from signaling and peer callbacks; volatile so those
     * threads see the newest object.
     */
    private volatile SignalingClient signaling;
    private volatile WebRTCEngine engine;
    private volatile VodkaEventReporter reporter;
    /**
     * The wanted microphone state, kept even without an engine, so a later engine and the join
     * request both start with it.
     */
    private volatile boolean microphoneOn;
    /**
     * ICE restarts since the last peer connection was started. onTcpReady resets it, and
     * onStatusChanged compares it with the configured maximum.
     */
    private int iceRestarts;

    public VodkaVoice(Context context, VodkaConfig config, JoinStateListener joinListener, CodeListener codeListener,
                      FlagListener flagListener) {
        // Stores the application context, from which the engine, reporter and AEC delay cache are
        // later built.
        this.context = context.getApplicationContext();
        this.config = config;
        this.joinListener = joinListener;
        this.codeListener = codeListener;
        this.flagListener = flagListener;
        routeManager = new AudioRouteManager(this.context);
        // Any route change is reported with flag true and the new route key; the previous route is
        // not used.
        routeManager.setRouteListener(previous -> flagListener.onFlagMessage(true, "route:" + routeManager.getRouteKey()));
    }

    /** Logs in as the account and joins the channel (MCU mixes it, else SFU); the network work runs in the background. */
    public void joinChannel(String accountId, String channelId, boolean microphoneOn, boolean mcu) {
        // A second join while started only reports the error; the current session is left
        // untouched.
        if (session.isStarted()) {
            codeListener.onCodeMessage(ErrorCode.JOIN_CHANNEL_ALREADY_CONNECTED.getCode(), "Already in channel " + session.getChannelId());
            return;
        }
        // The session is marked before the background task starts, so a call made right after this
        // one already sees it as started.
        session.setStarted(true);
        session.setChannelId(channelId);
        session.setChannelType(mcu ? ChannelType.MCU : ChannelType.SFU);
        session.setChannelState(ChannelState.CHANNEL_STATE_JOINING);
        session.setJoinState(new JoinContext(microphoneOn));
        this.microphoneOn = microphoneOn;
        joinListener.onJoinStateChanged(JoinStateListener.JoinState.STARTED, channelId);
        TaskRunner.execute(() -> {
            LoginResponseResult login = new VodkaLoginClient(config, SDK_VERSION).login(accountId);
            // A failed login ends here: the session is torn down and listeners hear the code and
            // then FAILED.
            if (login.errorCode != ErrorCode.SUCCESS) {
                failJoin(login.errorCode.getCode(), login.msg);
                return;
            }
            session.applyLogin(accountId, login.data);
            VodkaNetConfigs configs = session.getNetConfigs();
            reporter = new VodkaEventReporter(context, configs, session.getToken(), config.getAppKey(),
                    config.getAppSecret(), String.valueOf(config.getServerId()), accountId, session.getToken());
            reporter.reportAuth(ErrorCode.SUCCESS.getCode(), login.elapsedMs);
            heapTrimmer.configure(configs.isAudioHeapTrimEnable(), configs.getAudioHeapTrimIntervalMs(),
                    configs.getLogLevel() <= VodkaLogLevel.Debug.getValue());
            VodkaNativeDiagnostics.setThreadWatchdogEnabled(configs.isThreadWatchdogEnable());
            VodkaNativeDiagnostics.setThreadWatchdogParams(configs.getThreadWatchdogHeartbeatMs(),
                    configs.getThreadWatchdogReDumpIntervalMs(), configs.getThreadWatchdogStallThresholdMs());
            signaling = new SignalingClient(session.getSignalingIp(), session.getSignalingPort(), session.getToken(),
                    configs, this, channelId, reporter);
            // Connecting continues asynchronously; onTcpReady or onConnectFailed follows.
            signaling.connectToSignalingServer();
        });
    }

    /**
     * Reads the channel id before teardown so FAILED can carry it. Teardown runs before the
     * listeners hear, so a listener that joins again finds the session no longer started.
     */
    private void failJoin(int code, String message) {
        Logger.tag(TAG).warn("Join failed: %d %s", code, message);
        String channelId = session.getChannelId();
        teardown();
        codeListener.onCodeMessage(code, message);
        joinListener.onJoinStateChanged(JoinStateListener.JoinState.FAILED, channelId);
    }

    /** Leaves the channel; the end is reported as left:CHANNEL. */
    public void leaveChannel() {
        // Keeps the client across teardown so the stats flush and the leave request still reach
        // it; onLeft then reports the end.
        SignalingClient client = signaling;
        teardown();
        if (client != null) {
            client.flushStats();
            client.leaveRoom();
        }
    }

    /**
     * Synchronized with onTcpReady, so an engine cannot be created while another thread releases
     * the old one. The route manager and heap trimmer are told only when an engine existed. The
     * signaling field keeps its reference.
     */
    private synchronized void teardown() {
        WebRTCEngine media = engine;
        engine = null;
        if (media != null) {
            media.release();
            routeManager.onChannelLeft();
            heapTrimmer.onUserLeave("leaveChannel");
        }
        SignalingClient client = signaling;
        if (client != null) client.disconnectWithReason("teardown");
        session.setStarted(false);
        session.setChannelState(ChannelState.CHANNEL_STATE_IDLE);
        session.clearJoinState();
    }

    public boolean muteMembers(String[] accountIds) {
        SignalingClient client = signaling;
        // False when there is no client yet; otherwise whatever the client returns.
        return client != null && client.muteMembers(Arrays.asList(accountIds));
    }

    public boolean unmuteMembers(String[] accountIds) {
        SignalingClient client = signaling;
        return client != null && client.unmuteMembers(Arrays.asList(accountIds));
    }

    /** Who hears us: the listed members, or everyone. */
    public void setReceivers(String[] accountIds, boolean all) {
        List<String> ids = Arrays.asList(accountIds);
        // The session keeps the list even before joining; the server is told only once a client
        // exists.
        session.setAllowedIds(ids, all);
        SignalingClient client = signaling;
        if (client != null) client.setReceivers(ids, all);
    }

    /** Opens or closes the microphone: the audio route follows, then the server is told. */
    public void setMicrophone(boolean on) {
        microphoneOn = on;
        // The first action toggles the engine's microphone and the second sends the state to the
        // server. Each rereads its field when it runs, so a missing engine or client is simply
        // skipped.
        routeManager.setMicrophoneRoute(on, "setMicrophone", () -> {
            WebRTCEngine media = engine;
            if (media != null) media.setMicrophoneEnabled(on);
        }, () -> {
            SignalingClient client = signaling;
            if (client != null) client.sendMicrophoneState(on);
        });
    }

    public void setSpeakerMute(boolean muted) {
        WebRTCEngine media = engine;
        // Mutes playback locally and tells the server; either side is skipped while it is missing.
        if (media != null) media.setSpeakerMuted(muted);
        SignalingClient client = signaling;
        if (client != null) client.sendSpeakerMuteState(muted);
    }

    public void reportMembers(String[] accountIds) {
        SignalingClient client = signaling;
        if (client != null) client.reportMembers(Arrays.asList(accountIds));
    }

    /** Sends the link's metrics to the signaling server. */
    public void reportMetrics(float delay, float dropRate, float jitter, float ping) {
        SignalingClient client = signaling;
        if (client != null) client.reportMetrics(delay, dropRate, jitter, ping);
    }

    /** Writes the last seconds of our microphone to an .ogg file; the end is reported as export:PATH. */
    public void exportRecording() {
        WebRTCEngine media = engine;
        // Without an engine, the export fails at once with an empty path.
        if (media == null) {
            flagListener.onFlagMessage(false, "export:");
            return;
        }
        // A null file still reports "export:" with an empty path, with ok as given.
        media.exportLastRecording((ok, file) -> flagListener.onFlagMessage(ok, "export:" + (file == null ? "" : file.getPath())));
    }

    // ---- signaling ----

    @Override
    public void onTcpReady() {
        synchronized (this) {
            // A join that was left or failed meanwhile is ignored.
            if (!session.isStarted()) return;
            // The engine is made once per join and reused when signaling reconnects; each call
            // still starts a fresh peer connection through connect.
            if (engine == null) {
                VodkaNetConfigs configs = session.getNetConfigs();
                // The cached AEC delay is used only when the config enables it. It is looked up
                // for the current audio route, so it is null otherwise.
                Integer cachedDelay = configs.isAudioAec3LocalDelayCacheEnable()
                        ? AecDelayCache.getCachedDelay(context, AecDelayCache.routeKey(routeManager)) : null;
                engine = new WebRTCEngine(context, configs, cachedDelay, this);
                engine.setMicrophoneEnabled(microphoneOn);
            }
            iceRestarts = 0;
            engine.connect();
        }
    }

    @Override
    public void onLocalSdpSetSuccess(SessionDescription offer) {
        SignalingClient client = signaling;
        // The join request carries muted as the inverse of the microphone state, together with the
        // SFU or MCU channel type.
        if (client != null) client.sendJoinRoom(session.getChannelId(), offer, !microphoneOn, session.getChannelType());
    }

    @Override
    public void onJoinResult(BaseResult result, Signalingservice.JoinChannelResp resp) {
        // A server refusal ends the join through failJoin.
        if (result.getCode() != ErrorCode.SUCCESS.getCode()) {
            failJoin(result.getCode(), result.getMessage());
            return;
        }
        WebRTCEngine media = engine;
        // If the engine was released meanwhile, the answer is dropped.
        if (media == null) return;
        session.setJoinResponse(resp);
        session.setMembers(resp.getChannelInfo());
        media.setRemoteAnswer(resp.getAnswer().getSdp());
        SignalingClient client = signaling;
        // After a reconnect, only the answer and member list are refreshed and the client is told.
        // No second SUCCESS or member events are sent.
        if (client.isReconnecting()) {
            client.onReconnectSuccess();
            return;
        }
        JoinContext join = session.getJoinState();
        // Elapsed time is measured from the JoinContext: started at 1000 ms and answered at 1850
        // ms, the report says 850.
        reporter.reportJoin(session.getChannelId(), ErrorCode.SUCCESS.getCode(), System.currentTimeMillis() - join.startMs);
        session.setChannelState(ChannelState.CHANNEL_STATE_JOINED);
        routeManager.onChannelJoined(session.getNetConfigs());
        // Reapplies the microphone now that the route manager knows the channel is joined.
        setMicrophone(microphoneOn);
        joinListener.onJoinStateChanged(JoinStateListener.JoinState.SUCCESS, session.getChannelId());
        for (VoiceAccountInfo account : session.buildVoiceAccounts(resp.getChannelInfo())) {
            // The local member is skipped, so only others produce member:ID events.
            if (!account.accountId.equals(session.getLocalMemberId())) flagListener.onFlagMessage(true, "member:" + account.accountId);
        }
    }

    @Override
    public void onReconnectTriggered() {
        Logger.tag(TAG).info("Reconnecting to signaling");
    }

    @Override
    public void onReconnectResult(ReconnectResult result) {
        codeListener.onCodeMessage(result.getCode(), "reconnect attempt " + result.getAttempt() + ": " + result.getMessage());
    }

    @Override
    public void onConnectFailed(ErrorCode errorCode, String message) {
        SignalingClient client = signaling;
        // A connect failure during a reconnect retries; any other connect failure ends the join.
        if (client != null && client.isReconnecting()) {
            client.reconnectAgain();
        } else {
            failJoin(errorCode.getCode(), message);
        }
    }

    @Override
    public void onJoinFlowFailed() {
        Logger.tag(TAG).warn("Join flow failed; signaling reconnects and the channel is joined again");
    }

    @Override
    public void onOtherJoined(String accountId, String platform) {
        // Keeps the session's member list in step before the event goes out.
        session.addMember(accountId);
        flagListener.onFlagMessage(true, "member:" + accountId);
    }

    @Override
    public void onOtherLeft(String accountId, int reason) {
        session.removeMember(accountId);
        // A member who leaves also stops counting as speaking.
        session.removeSpeakingId(accountId);
        flagListener.onFlagMessage(false, "member:" + accountId);
    }

    @Override
    public void onSpeakingChanged(String accountId, boolean speaking) {
        if (speaking) session.addSpeakingId(accountId);
        else session.removeSpeakingId(accountId);
        flagListener.onFlagMessage(speaking, "speaking:" + accountId);
    }

    @Override
    public void onLeft(SignalingClient client) {
        flagListener.onFlagMessage(true, "left:" + session.getChannelId());
    }

    @Override
    public void onOtherMuted(String accountId) {
        flagListener.onFlagMessage(true, "muted:" + accountId);
    }

    @Override
    public void onOtherUnmuted(String accountId) {
        flagListener.onFlagMessage(false, "muted:" + accountId);
    }

    @Override
    public void onMembersMuted(List accountIds) {
        // Ids are joined with commas: ["a", "b"] becomes "mute:a,b".
        flagListener.onFlagMessage(true, "mute:" + String.join(",", (List<String>) accountIds));
    }

    @Override
    public void onMembersUnmuted(List accountIds) {
        flagListener.onFlagMessage(false, "mute:" + String.join(",", (List<String>) accountIds));
    }

    @Override
    public void onReportedByPeer(String accountId) {
        flagListener.onFlagMessage(true, "reported:" + accountId);
    }

    @Override
    public void onError(ErrorCode errorCode, String message, boolean isFatal) {
        codeListener.onCodeMessage(errorCode.getCode(), message);
    }

    @Override
    public void onAccountEvent(SignalingClient client, int errorCode, String errorRet) {
        // An account event ends the session: teardown, then the code, then a left event for the
        // channel that was read beforehand.
        String channelId = session.getChannelId();
        teardown();
        codeListener.onCodeMessage(errorCode, errorRet);
        flagListener.onFlagMessage(true, "left:" + channelId);
    }

    @Override
    public void onSdpUpdateFailed(int errorCode, String message) {
        SignalingClient client = signaling;
        // A failed SDP update is recovered by a full signaling reconnect.
        if (client != null) client.triggerReconnect();
    }

    @Override
    public void onRemoteSdpUpdate(Signalingservice.UpdateSDPReq updateRequest) {
        WebRTCEngine media = engine;
        if (media == null) return;
        // The engine answers the server's offer and the answer is sent back; failures are only
        // logged.
        media.createServerAnswer(updateRequest.getOffer().getSdp(), new WebRTCEngine.AnswerCallback() {
            @Override
            public void onSuccess(String sdp) {
                SignalingClient client = signaling;
                if (client != null) client.sendServerSdpUpdate(sdp);
            }

            @Override
            public void onFailure(String error) {
                Logger.tag(TAG).warn("Answer to the server's offer failed: %s", error);
            }
        });
    }

    @Override
    public void onSdpUpdated(Signalingservice.UpdateSDPResp updateResponse) {
        WebRTCEngine media = engine;
        // Applies the server's answer to our update offer, if an engine still exists.
        if (media != null) media.setRemoteAnswer(updateResponse.getAnswer().getSdp());
    }

    @Override
    public void onRemoteIceCandidate(IceCandidate candidate) {
        WebRTCEngine media = engine;
        if (media != null) media.addRemoteIceCandidate(candidate);
    }

    @Override
    public void onSignalingError(ErrorCode errorCode, String message) {
        codeListener.onCodeMessage(errorCode.getCode(), message);
    }

    // ---- peer connection ----

    @Override
    public void onStatusChanged(PeerConnection.IceConnectionState state) {
        Logger.tag(TAG).info("ICE %s", state);
        // Only CONNECTED, FAILED and DISCONNECTED are reported; every other ICE state, COMPLETED
        // included, stops here.
        VodkaConnectState reported = state == PeerConnection.IceConnectionState.CONNECTED ? VodkaConnectState.CONNECTED
                : state == PeerConnection.IceConnectionState.FAILED ? VodkaConnectState.FAILED
                : state == PeerConnection.IceConnectionState.DISCONNECTED ? VodkaConnectState.DISCONNECTED : null;
        if (reported == null) return;
        JoinContext join = session.getJoinState();
        // Reports the time since the join started (0 with no join) and whether an ICE restart has
        // happened.
        reporter.reportVoiceConnect(session.getChannelId(), session.getLocalMemberId(), 0, 0,
                join == null ? 0 : System.currentTimeMillis() - join.startMs, iceRestarts > 0, reported);
        WebRTCEngine media = engine;
        SignalingClient client = signaling;
        if (reported != VodkaConnectState.FAILED || media == null || client == null) return;
        // Post-increment: with a maximum of 2, the first two failures restart ICE (0 < 2 and 1 <
        // 2) and the third triggers a signaling reconnect.
        if (iceRestarts++ < session.getNetConfigs().getAudioIceMaxRestartAttempts()) {
            media.restartIce();
        } else {
            client.triggerReconnect();
        }
    }

    @Override
    public void onLocalSdpCreateFailure(String error) {
        // A failed offer cannot be recovered here, so the join fails.
        failJoin(ErrorCode.JOIN_CHANNEL_FAILED.getCode(), "Create offer failed: " + error);
    }

    @Override
    public void onIceRestartSdpSetSuccess(SessionDescription offer) {
        SignalingClient client = signaling;
        // The restart offer goes out as an update rather than a new join.
        if (client != null) client.sendUpdateOffer(offer);
    }

    @Override
    public void onLocalSdpSetFailure(String error) {
        failJoin(ErrorCode.JOIN_CHANNEL_FAILED.getCode(), "Set offer failed: " + error);
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        SignalingClient client = signaling;
        // Local ICE candidates are sent as they are found; any found before a client exists are
        // not sent.
        if (client != null) client.sendLocalIceCandidate(candidate);
    }

    @Override
    public void onAddRemoteStream(MediaStream mediaStream) {
        Logger.tag(TAG).info("Remote audio arrived");
    }

    @Override
    public void onRemoveRemoteStream() {
        Logger.tag(TAG).info("Remote audio ended");
    }

    // ---- speaking ----

    @Override
    public void onSpeakingStart() {
        // Local speaking is reported under our own member id.
        flagListener.onFlagMessage(true, "speaking:" + session.getLocalMemberId());
    }

    @Override
    public void onSpeakingStop() {
        flagListener.onFlagMessage(false, "speaking:" + session.getLocalMemberId());
    }

    @Override
    public void onSignalingSpeakingStart() {
        SignalingClient client = signaling;
        // Tells the server we started speaking, addressed to the session's visible members.
        if (client != null) client.syncSpeakingStatus(true, session.getVisibleMemberIds());
    }

    @Override
    public void onSignalingSpeakingStop() {
        SignalingClient client = signaling;
        if (client != null) client.syncSpeakingStatus(false, session.getVisibleMemberIds());
    }
}
