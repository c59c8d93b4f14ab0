/*
 * Keeps one TCP signaling session with a voice-channel server. connectToSignalingServer opens the
 * socket, and tcpInit writes the encoded token as an INIT frame and starts a daemon thread that
 * reads [protocol byte][length][body] frames. The first HEARTBEAT reply moves the state to READY.
 * Inbound SIGNALING frames are decoded, parsed as MessageNotify and routed to SignalingListener
 * callbacks. Outbound requests go through sendSignal onto TaskRunner and are written by writeFrame
 * under writeLock. A two-thread scheduler runs the heartbeat, a silence check re-armed on every
 * inbound frame, and jittered reconnects. The terminated flag stops all of these paths for good.
 */
package app.vodka;

import util.LogSanitizer;
import util.PayloadCodec;
import util.SdpCompressor;
import util.SdpFmtpUtil;
import util.TaskRunner;

import logging.Logger;

import android.os.SystemClock;

import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.VodkaLogLevel;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.model.unity.BaseResult;
import com.ixtefen.android.vodka.model.unity.ChannelType;
import com.ixtefen.android.vodka.model.unity.ReconnectResult;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.concurrent.ThreadLocalRandom;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import protocommon.Common;

import prototcp.Account;
import prototcp.Signalingservice;

/**
 * The terminated flag is only ever moved from false to true, never back. After leaveRoom,
 * disconnectWithReason or an ACCOUNT frame, the connect and reconnect paths of an instance stay
 * closed.
 */
public class SignalingClient {

    // --- [Core Connection Configuration] ---
    private final String token;                 // Authentication token
    /**
     * Null when the token is empty or when encoding it in the constructor threw. In that case
     * tcpInit encodes the token again each time it sends INIT.
     */
    private final byte[] encryptedToken;        // Pre-encrypted token
    private final String host;
    private final int port;

    // Socket & Streams
    private Socket socket;
    /**
     * Both streams are replaced on every connect and set to null by closeConnection. listenTcp
     * keeps its own copies and compares them with these fields by identity to learn whether it
     * still serves the current connection.
     */
    private DataInputStream inputStream;
    private DataOutputStream outputStream;

    // State Management
    private volatile SignalingState state = SignalingState.DISCONNECTED;

    // --- [Configurations & Control Params] ---
    private int retryDelayMs = 1000;             // Initial reconnection delay
    /**
     * Caps the growth of retryDelayMs in reconnectAgain and the upper jitter bound in
     * computeBackoffDelay. The lower jitter bound is not capped by it.
     */
    private int maxRetryDelayMs = 10000;         // Max backoff ceiling
    /**
     * One value serves three purposes: the socket connect timeout, the socket read timeout
     * (SO_TIMEOUT) and the silence window used by checkHeartbeatTimeout.
     */
    private int connectTimeoutMs = 5000;
    // Socket read/connect timeout

    // Retry policy: retry forever until the caller disconnects intentionally.

    // --- [Timing & Reconnection Tracking] ---
    private int reconnectAttempt;                // Reconnection counter
    private int retryLimit = -1;         // Retry limit reported with reconnect results (-1 = unlimited)

    // --- [Background Executors & Tasks] ---
    // Scheduler for Heartbeat and Reconnect
    private ScheduledExecutorService executor;
    /**
     * Guarded by reconnectLock. A non-null task that is not done means a reconnect is queued. The
     * task clears this field itself as soon as it starts running.
     */
    private ScheduledFuture reconnectTask;
    // Heartbeat Tasks
    private ScheduledFuture heartbeatTask;
    /**
     * A one-shot run of checkHeartbeatTimeout. resetHeartbeatTimer cancels and reschedules it on
     * every inbound frame, so it only fires after a full silent window.
     */
    private ScheduledFuture heartbeatTimeoutTask;

    // Heartbeat timestamps
    private long lastHeartbeatMs = 0L;
    // Writer Lock for thread-safe Socket data sending
    private final Object writeLock = new Object();
    /**
     * Guards reconnectTask only, so checking for a queued reconnect and scheduling one happen as a
     * single step.
     */
    private final Object reconnectLock = new Object();
    /**
     * Set by the compareAndSet in triggerReconnect. It is cleared by onReconnectSuccess,
     * markTerminal or a failed schedule. While it is true, failure signals go to reconnectAgain
     * instead of starting a new sequence.
     */
    private final AtomicBoolean reconnecting = new AtomicBoolean(false);
    /**
     * Only moved from false to true, in markTerminal. Almost every background path checks it first
     * and then returns early.
     */
    private final AtomicBoolean terminated = new AtomicBoolean(false);
    /**
     * Holds the Thread that runs listenTcp, or null. Raw-typed, so readers cast the value back to
     * Thread.
     */
    private final AtomicReference listenThread = new AtomicReference();

    // --- [Signaling Callbacks & App Info] ---
    private final SignalingListener listener; // Event Callback Interface
    /**
     * Read again after construction: onReconnectSuccess takes the base retry delay from it, and
     * the send paths read the SDP compression flag, the speaking counts and the log level.
     */
    private final VodkaNetConfigs configs;

    /**
     * Used only in stats reports. sendJoinRoom takes its own channelId parameter, which hides this
     * field inside that method.
     */
    private final String channelId;              // Current channel name/id
    private final String TAG = "SignalingClient";

    // --- [Global Shutdown Hook] ---
    private Thread shutdownHook;

    // --- [ICE Candidate Candidate Queue] ---
    // Caches local ICE candidates produced before the JoinChannel response returns
    private final List pendingCandidates = new ArrayList<>();
    /**
     * Guards pendingCandidates and the joined-state check in sendLocalIceCandidate, so a candidate
     * is either cached or sent, never both.
     */
    private final Object candidateLock = new Object();

    /**
     * May be null. Every use checks for null first, so a client without a reporter simply skips
     * stats.
     */
    private final VodkaEventReporter statsReporter;
    /**
     * Wall-clock start of the current connect or outage window. Zero means no window is open, and
     * markConnectStart then opens one.
     */
    private volatile long tcpStartMs;
    /**
     * Counts connect failures that happened before READY. It is sent with the login report and
     * then reset to 0.
     */
    private volatile int failedAttempts;
    /**
     * When the cache is full, the oldest candidate is dropped to make room. For example, the 129th
     * candidate evicts the first one.
     */
    private static final int MAX_CANDIDATE_CACHE = 128;

    // Initialize Signaling Client
    public SignalingClient(
            String ip,
            int port,
            String token,
            VodkaNetConfigs configs,
            SignalingListener listener,
            String channelId,
            VodkaEventReporter reporter
    ) {
        this.token = token;
        this.host = ip;
        this.port = port;
        this.configs = configs;
        this.channelId = channelId;
        this.statsReporter = reporter;

        // Encoding once here lets every reconnect reuse the same bytes in tcpInit. A failure is
        // only logged and leaves encryptedToken null.
        byte[] encrypted = null;
        try {
            if (!isNullOrEmpty(token)) {
                encrypted = PayloadCodec.encode(token.getBytes("UTF-8"));
            }
        } catch (Exception e) {
            Logger.tagged(TAG).w(e, "Failed to pre-encrypt token; will encrypt at tcpInit");
        }

        this.encryptedToken = encrypted;
        // Field initializers run before this constructor body, so the configured values replace
        // defaults such as 1000, 10000, 5000 and 3000 ms. configs must not be null, because
        // applyConfigs dereferences it.
        applyConfigs(configs);
        this.listener = listener;

        try {
            // The hook closes the socket when the JVM exits. closeConnection removes it again, and
            // if adding it fails the field is left null so nothing tries to remove it.
            shutdownHook = new Thread(this::closeConnection);
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        } catch (RuntimeException e) {
            Logger.tagged(TAG).w(e, "Failed to add shutdown hook");
            shutdownHook = null;
        }
    }

    // Apply parameters from configs
    // Sync SDK configurations to local execution parameters
    private void applyConfigs(VodkaNetConfigs configs) {
        retryDelayMs = configs.getTcpRetryDelayMs();
        maxRetryDelayMs = configs.getTcpMaxRetryDelayMs();
        connectTimeoutMs = configs.getTcpTimeout();
        heartbeatIntervalMs = configs.getTcpHeartbeatInternal();
        // tcpRetries appears only in the log line below. retryLimit is forced to -1 whatever the
        // configuration says.
        int tcpRetries = configs.getTcpRetries();
        retryLimit = -1;

        Logger.tagged(TAG).i(
                "SignalingClient: configuredRetries=%d, retryLimit=unlimited, retryDelayMs=%d, " +
                        "maxRetryDelayMs=%d, connectTimeoutMs=%d, heartbeatIntervalMs=%d",
                tcpRetries,
                retryDelayMs,
                maxRetryDelayMs,
                connectTimeoutMs,
                heartbeatIntervalMs
        );
    }

    // Utility Methods
    // Safe null or empty state checkers
    private static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    // State Machine Helper Methods
    private synchronized void setState(SignalingState target) {
        // The new state is whatever SignalingState.transition returns for the current state and
        // the target, not always the target itself. closeConnection writes the field directly and
        // bypasses this method.
        state = SignalingState.transition(state, target);
    }

    private boolean isSocketConnected() {
        // Java's Socket sees only local closure. A socket whose peer has gone away still passes
        // this check, and the loss then shows up in a later read or write.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    private boolean isDebugLogging() {
        // Lower log-level values are more verbose, so Debug and anything below it enable the
        // sanitized SDP and candidate logging. With null configs the result is false.
        return configs != null && configs.getLogLevel() <= VodkaLogLevel.Debug.getValue();
    }

    // Channel join state trackers
    private boolean joinResponseReceived;
    private boolean firstCandidateLogged;
    private boolean answerHasCandidate;
    private long joinStartMs;

    // Verify valid ICE Candidate payload
    private static boolean isValidCandidate(IceCandidate candidate) {
        // All three fields must be present. For example, sdpMid "0", index 0 and a non-empty sdp
        // pass, while index -1 or an empty sdpMid is rejected.
        return candidate != null
                && !isNullOrEmpty(candidate.sdpMid)
                && candidate.sdpMLineIndex >= 0
                && !isNullOrEmpty(candidate.sdp);
    }

    // Reconnection Backoff Calculation
    // Calculate reconnection delay with jitter
    private int computeBackoffDelay(int baseDelayMs) {
        // The delay is the base ±20%, with a jitter of at least 1 ms, and only the upper bound is
        // capped. Base 1000 gives jitter 200 and a random value in [800, 1200]. Base 10000 with a
        // cap of 10000 gives [8000, 10000]. Base 5000 with a cap of 3000 gives min 4000 ≥ max
        // 3000, so 4000 is returned.
        int jitter = Math.max(1, Math.round(baseDelayMs * 0.2f));
        int min = Math.max(0, baseDelayMs - jitter);
        int max = Math.min(maxRetryDelayMs, baseDelayMs + jitter);

        if (min >= max) {
            return min;
        }
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    // Heartbeat Management
    private int heartbeatIntervalMs = 3000;
    private long elapsedRealtimeMs() {
        try {
            // Elapsed time since boot in milliseconds, which is not affected by wall-clock
            // changes. If the Android call throws, System.nanoTime converted to milliseconds is
            // used as another monotonic source.
            return SystemClock.elapsedRealtime();
        } catch (RuntimeException ignored) {
            return System.nanoTime() / 1_000_000L;
        }
    }

    private boolean hasCandidateInAnswer(Signalingservice.JoinChannelResp resp) {
        // This is a plain substring search on the answer text. handleJoinResponse calls it only
        // after normalizeJoinAnswer, so the SDP is already uncompressed.
        if (resp == null || !resp.hasAnswer()) {
            return false;
        }
        String sdp = resp.getAnswer().getSdp();
        // Detect responses that already include the remote first candidate.
        return sdp != null && sdp.contains("a=candidate:");
    }

    // Incoming Packet Listener (Read loop)
    private void listenTcp() {
        // The socket and stream are captured once. Every later check compares against these
        // copies, so a listener left over from a replaced connection stops instead of acting on
        // the new one.
        Socket currentSocket = socket;
        DataInputStream currentInputStream = inputStream;
        if (currentSocket == null || currentInputStream == null) {
            Logger.tagged(TAG).d("listenForTcpMessages skipped: socket or inputStream is null");
            return;
        }

        Logger.i("listenForTcpMessages, Socket connected: %s", currentSocket.isConnected());

        try {
            // The loop stops when the client is terminated, when the connection has been replaced
            // or closed, or when the state is no longer open.
            while (!terminated.get() && isCurrentConnection(currentSocket, currentInputStream)
                    && state.isOpen()) {

                // Timer check to see if Join was waiting for an initial first-candidate
                // SDP update or remote trickle candidate
                SignalingState snapshotState = state;
                if (snapshotState.isInCall()) {
                    // joinStartMs is set by sendJoinRoom. This check runs only when the loop
                    // turns, which happens on every frame or read timeout. With a 5000 ms read
                    // timeout, the failure can therefore be seen up to about 5 s after the 10,000
                    // ms mark.
                    long elapsed = SystemClock.elapsedRealtime() - joinStartMs; // Calculate elapsed time
                    // No remote candidate received within 10s of the join request
                    if (elapsed > 10_000 && !remoteCandidateReceived) {
                        Logger.tagged(TAG)
                                .i("Waiting for ICE Candidate timeout: %d ms", elapsed);
                        Logger.tagged(TAG).event(
                                "%s event=join_flow_timeout ts_ms=%d state=%s joinRespReceived=%s " +
                                        "answerHasCandidate=%s firstRemoteIceReceived=%s",
                                "[JoinTiming]",
                                SystemClock.elapsedRealtime(),
                                snapshotState,
                                joinResponseReceived,
                                answerHasCandidate,
                                remoteCandidateReceived
                        );
                        // Once the state is joined or later, the join response has already
                        // arrived, so the missing piece must be a trickle candidate. Before that,
                        // the response itself is missing.
                        if (snapshotState.isJoinedOrLater()) {
                            handleJoinFailure(
                                    ErrorCode.JOIN_CHANNEL_REMOTE_TRICKLE_NOT_RECEIVED,
                                    "Did not receive remote ICE Candidate in time."
                            );
                        } else {
                            handleJoinFailure(
                                    ErrorCode.JOIN_CHANNEL_REMOTE_SDP_NOT_RECEIVED,
                                    "Did not receive Join response in time."
                            );
                        }
                        // handleJoinFailure has already scheduled a delayed retry. Closing here
                        // tears the socket down at once, and the return ends this thread.
                        // interruptListenThread skips the calling thread, so the thread is not
                        // interrupted.
                        closeConnection();
                        return;
                    }
                }

                int protocolByte;
                try {
                    // This read blocks for at most SO_TIMEOUT, which is connectTimeoutMs. A
                    // timeout only sends the loop back to recheck the exit conditions and the join
                    // timer.
                    protocolByte = currentInputStream.read();
                } catch (SocketTimeoutException timeout) {
                    // Keep listening without closing the socket on a read timeout.
                    continue;
                }

                // -1 means the server closed the stream. A reconnect is started only if this
                // listener is still the active one, which keeps self-inflicted closes quiet.
                if (protocolByte == -1) {
                    Logger.tagged(TAG).d("End of stream reached, server closed connection.");
                    if (isActiveListener(currentSocket, currentInputStream)) {
                        handleReadDisconnect();
                    }
                    return;
                }
                // Check if incoming heartbeat packet
                if (protocolByte == Common.EProtocol.Proto.HEARTBEAT.getNumber()) {
                    Logger.tagged(TAG).v("Received heartbeat response.");
                    // Reset silence timeout timer
                    resetHeartbeatTimer();
                    // The first heartbeat reply before READY completes the handshake that INIT
                    // started. The recheck keeps a stale listener from marking a newer connection
                    // as ready.
                    if (!state.isReadyOrLater()) {
                        if (terminated.get() || !isCurrentConnection(currentSocket, currentInputStream)) {
                            Logger.tagged(TAG).i("Ignoring heartbeat from inactive TCP connection.");
                            return;
                        }
                        // Satisfy preliminary handshake completion if not completed
                        setState(SignalingState.READY);
                        Logger.tagged(TAG).event("%s event=tcp_ready ts_ms=%d", "[JoinTiming]", SystemClock.elapsedRealtime());
                        Logger.tagged(TAG).i("TCP connection established, notifying callback.");
                        listener.onTcpReady();
                        // Report signaling connection success to the statistics module.
                        reportAndResetStats();
                    }
                    continue;
                }

                // Read payload length
                int length = currentInputStream.readInt();
                Logger.tagged(TAG).i(
                        "Received message: protocol=%d, length=%d",
                        protocolByte,
                        length
                );
                // Packet header validation (bounds limits to prevent memory OOM)
                if (length <= 0 || length > 10 * 1024 * 1024) {
                    Logger.tagged(TAG).w("Invalid message length: %d, skipping.", length);
                    continue;
                }

                // Read remaining length bytes into payload array
                byte[] dataBytes = new byte[length];
                currentInputStream.readFully(dataBytes);
                // readFully may block for a long time, so the connection is checked again before
                // anything from this frame is acted on.
                if (terminated.get() || !isCurrentConnection(currentSocket, currentInputStream)) {
                    Logger.tagged(TAG).i("Ignoring TCP message from inactive connection.");
                    return;
                }

                // Handle server message using application's proto parser
                resetHeartbeatTimer();
                byte[] data = PayloadCodec.decode(dataBytes);

                // Decode the protobuf payload into protocol objects.
                Common.MessageNotify messageNotify =
                        Common.MessageNotify.parseFrom(data);
                if (protocolByte == Common.EProtocol.Proto.ACCOUNT.getNumber()) {
                    // ACCOUNT frames end the session, so they are handled before the signaling
                    // dispatch and the loop moves on to its exit check.
                    handleAccountNotify(messageNotify);
                    continue;
                }
                if (protocolByte == Common.EProtocol.Proto.SIGNALING.getNumber()) {
                    dispatchTcpMessage(messageNotify);
                } else {
                    Logger.w("Received unexpected protocol byte: %d", protocolByte);
                    Logger.w("Received unexpected bytes: %s", Arrays.toString(dataBytes));
                }
            }
            Logger.i("listenTcp- Exiting listen loop, state=%s", state);
        } catch (EOFException e) {
            if (!isActiveListener(currentSocket, currentInputStream)) {
                Logger.tagged(TAG).i("listenTcp- Stream closed due to active disconnect (EOFException).");
            } else {
                Logger.w("listenTcp- Unexpected end of stream (readFully): %s", describeError(e));
                handleReadDisconnect();
            }
        } catch (IOException e) {
            if (!isActiveListener(currentSocket, currentInputStream)) {
                Logger.tagged(TAG).i("listenTcp- Stream closed due to active disconnect.");
            } else {
                Logger.w("listenTcp- Connection lost: %s", describeError(e));
                handleReadDisconnect();
            }
        } catch (Exception e) {
            // The generic branch reports an error with isFatal true and ends the thread without
            // starting a reconnect. The silence check that is still pending will fire later,
            // because no new frame resets it.
            if (!isActiveListener(currentSocket, currentInputStream)) {
                Logger.tagged(TAG).i("listenTcp- Exception after active disconnect: %s", describeError(e));
                return;
            }
            Logger.w("listenTcp- Failed to process message: %s", describeError(e));
            listener.onError(
                    ErrorCode.TCP_MESSAGE_RECEIVE_FAILED,
                    "Failed to process message, " + e.getMessage(),
                    true
            );
        }
    }

    private boolean isActiveListener(Socket currentSocket, DataInputStream currentInputStream) {
        // This is how closes caused by the client itself are told apart from real drops: after
        // terminal, replaced or non-open states, the caller treats the failure as expected.
        if (terminated.get()) {
            return false;
        }
        if (!isCurrentConnection(currentSocket, currentInputStream)) {
            Logger.tagged(TAG).i("Ignoring stale TCP listener disconnect.");
            return false;
        }
        return state.isOpen();
    }

    private boolean isCurrentConnection(Socket currentSocket, DataInputStream currentInputStream) {
        // A reference identity check. After a reconnect the fields point to new objects, and after
        // closeConnection they are null, so an old listener sees a mismatch either way.
        return currentSocket == socket && currentInputStream == inputStream;
    }

    private void startListenThread() {
        // Any earlier listener is interrupted. It also stops by itself at its next
        // isCurrentConnection check, because the fields now hold the new socket and stream.
        Thread existing = (Thread) listenThread.get();
        if (existing != null && existing.isAlive()) {
            Logger.tagged(TAG).d("Replacing active TCP listen thread");
            existing.interrupt();
        }
        Thread thread = new Thread(() -> {
            try {
                listenTcp();
            } catch (Throwable e) {
                Logger.tagged(TAG).e(e, "listenTcp- Unrecoverable failure on TCP listen thread");
                if (!terminated.get()) {
                    listener.onError(
                            ErrorCode.TCP_MESSAGE_RECEIVE_FAILED,
                            "Unrecoverable failure on TCP listen thread, " + describeError(e),
                            true
                    );
                }
            } finally {
                clearListenThread();
            }
        }, "VodkaTcpListen");
        // A daemon thread does not keep the JVM alive at exit. The shutdown hook closes the socket
        // separately.
        thread.setDaemon(true);
        listenThread.set(thread);
        thread.start();
    }

    private void interruptListenThread() {
        // The reference is cleared before interrupting. The calling thread is skipped because
        // closeConnection can run on the listen thread itself, for example from the join timeout
        // or an ACCOUNT frame.
        Thread thread = (Thread) listenThread.getAndSet(null);
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
        }
    }

    private void clearListenThread() {
        // compareAndSet makes sure an old thread that is exiting does not clear the reference to a
        // newer thread that replaced it.
        listenThread.compareAndSet(Thread.currentThread(), null);
    }

    private void handleAccountNotify(Common.MessageNotify messageNotify) {
        if (messageNotify == null) {
            return;
        }
        Logger.i("Received ACCOUNT protocol message: %s", messageNotify.getProtocol());
        // markTerminal runs first, so the closure that follows and the exit of the listen loop are
        // treated as intentional and no reconnect starts. The listener is notified last.
        markTerminal("account protocol");
        cancelTasks();
        closeConnection();

        Account.EAccount.Proto proto =
                Account.EAccount.Proto.forNumber(messageNotify.getCmd());
        String errorRet = proto == null ? "Unknown command" : proto.name();
        int errorCode = messageNotify.getCmd();

        // Known server commands are mapped to SDK error codes, for example Proto_MULTI_LOGIN_VALUE
        // becomes ACCOUNT_MULTI_LOGIN. Any other cmd keeps its raw number as the code, and its
        // enum name or "Unknown command" as the text.
        if (errorCode == Account.EAccount.Proto.Proto_MULTI_LOGIN_VALUE) {
            errorCode = ErrorCode.ACCOUNT_MULTI_LOGIN.getCode();
            errorRet = "Account multi login";
        } else if (errorCode == Account.EAccount.Proto.Proto_INVALID_CLIENT_VALUE) {
            errorCode = ErrorCode.ACCOUNT_INVALID_CLIENT.getCode();
            errorRet = "Invalid client version";
        } else if (errorCode == Account.EAccount.Proto.Proto_IN_BLACKLIST_VALUE) {
            errorCode = ErrorCode.ACCOUNT_IN_BLACKLIST.getCode();
            errorRet = "Account is in blacklist";
        } else if (errorCode == Account.EAccount.Proto.Proto_LEVEL_UP_VALUE) {
            errorCode = ErrorCode.ACCOUNT_LEVEL_UP.getCode();
            errorRet = "Account level up";
        } else if (errorCode == Account.EAccount.Proto.Proto_ROLE_CHANGED_VALUE) {
            errorCode = ErrorCode.ACCOUNT_ROLE_CHANGED.getCode();
            errorRet = "Account role changed";
        }
        listener.onAccountEvent(this, errorCode, errorRet);
    }

    private void handleReadDisconnect() {
        // Failures are counted only before READY. A drop during an active reconnect sequence
        // counts as one more failed attempt. Otherwise a new sequence starts.
        if (terminated.get()) {
            Logger.tagged(TAG).i("Ignoring read-side disconnect after terminal disconnect.");
            return;
        }
        if (!state.isReadyOrLater()) {
            recordFailure();
        }
        if (reconnecting.get()) {
            reconnectAgain();
        } else {
            triggerReconnect();
        }
    }

    private void dispatchTcpMessage(Common.MessageNotify messageNotify) {
        if (messageNotify == null) {
            return;
        }

        long accountId = messageNotify.getAccountId();
        int protocol = messageNotify.getProtocol();
        int ret = messageNotify.getRet();
        int cmd = messageNotify.getCmd();
        ByteString content = messageNotify.getContent();

        // Convert the command ID to a readable name for logging/debugging.
        String commandName = Signalingservice.ESignaling.Proto.forNumber(cmd) != null
                ? Signalingservice.ESignaling.Proto.forNumber(cmd).name()
                : "Unknown Command";

        Logger.tagged(TAG).i(
                "Received tcp message:commandName=%s, accountId=%d, protocol=%d, ret=%d, cmd=%d, contentBytes=%d",
                commandName,
                accountId,
                protocol,
                ret,
                cmd,
                content.size()
        );

        try {
            // Parse errors from every case below land in the catch at the end.
            // handleReportedNotify is the exception, because it catches its own.
            switch (cmd) {
                case Signalingservice.ESignaling.Proto.Proto_JOIN_Channel_VALUE: // Join
                    handleJoinResponse(messageNotify, ret);
                    break;

                case Signalingservice.ESignaling.Proto.Proto_TRICKLE_VALUE: // Trickle
                    handleTrickleNotify(messageNotify, ret);
                    break;

                case Signalingservice.ESignaling.Proto.Proto_OTHER_JOIN_Channel_VALUE: // Other Join
                    // Parse other user join notification
                    Signalingservice.OtherJoinChannelNty otherJoinNty =
                            Signalingservice.OtherJoinChannelNty.parseFrom(messageNotify.getContent());

                    listener.onOtherJoined(
                            otherJoinNty.getAccountId(),
                            otherJoinNty.getPlatform()
                    );

                    break;

                case Signalingservice.ESignaling.Proto.Proto_OTHER_LEAVE_Channel_VALUE: {
                    // Parse other user leave notification
                    Signalingservice.OtherLeaveChannelNty otherQuitNty = Signalingservice.OtherLeaveChannelNty.parseFrom(messageNotify.getContent());
                    // The reason enum is passed to the listener as its numeric value.
                    int reason = otherQuitNty.getReason().getNumber();
                    // Log member departure reason
                    Logger.i(
                            "User %s left the channel, reason code: %d",
                            otherQuitNty.getAccountId(),
                            reason
                    );
                    listener.onOtherLeft(otherQuitNty.getAccountId(), reason);
                    break;
                }

                case Signalingservice.ESignaling.Proto.Proto_REPORTED_VALUE: // Reported
                    handleReportedNotify(messageNotify);
                    break;

                case Signalingservice.ESignaling.Proto.Proto_UPDATE_SDP_VALUE: // SDP Update Response
                    handleUpdateSdpResponse(messageNotify, ret);
                    break;

                case Signalingservice.ESignaling.Proto.Proto_SERVER_UPDATE_SDP_VALUE: // Remote SDP update request
                    // The remote offer is decompressed before the listener sees it, so callers
                    // always receive plain SDP text.
                    Signalingservice.UpdateSDPReq updateSdpReq = normalizeUpdateOffer(Signalingservice.UpdateSDPReq.parseFrom(messageNotify.getContent()));
                    listener.onRemoteSdpUpdate(updateSdpReq);
                    break;

                case Signalingservice.ESignaling.Proto.Proto_OTHER_SYNC_SPEAKING_STATUS_VALUE:
                    Signalingservice.OtherSyncSpeakingStatusNty otherSyncSpeakingStatusNty = Signalingservice.OtherSyncSpeakingStatusNty.parseFrom(messageNotify.getContent());
                    String memberId = otherSyncSpeakingStatusNty.getAccountId();
                    boolean isSpeaking = otherSyncSpeakingStatusNty.getIsSpeaking();
                    Logger.i("Member %s speaking status changed: isSpeaking=%s", memberId, isSpeaking);
                    listener.onSpeakingChanged(memberId, isSpeaking);
                    break;

                case Signalingservice.ESignaling.Proto.Proto_OTHER_MUTE_VALUE: // Member muted notification
                    Signalingservice.OtherMuteNfy memberMuted = Signalingservice.OtherMuteNfy.parseFrom(messageNotify.getContent());
                    listener.onOtherMuted(memberMuted.getAccountId());
                    break;

                case Signalingservice.ESignaling.Proto.Proto_OTHER_UNMUTE_VALUE: // Member unmuted notification
                    Signalingservice.OtherUnMuteNfy memberUnmuted = Signalingservice.OtherUnMuteNfy.parseFrom(messageNotify.getContent());
                    listener.onOtherUnmuted(memberUnmuted.getAccountId());
                    break;

                default:
                    Logger.unhandled("Unhandled command: %d", cmd);
                    break;
            }

        } catch (InvalidProtocolBufferException e) {
            // Trigger callback if response parsing fails
            Logger.w("Failed to parse message content: %s", describeError(e));
            // Catching the exception here keeps a bad payload from reaching listenTcp's
            // IOException path, so it is reported with isFatal true without forcing a reconnect.
            listener.onError(ErrorCode.TCP_MESSAGE_PARSE_FAILED, "Failed to parse message content, " + e.getMessage(), true);
        }
    }

    // Handle Initial Join Response
    private void handleJoinResponse(Common.MessageNotify resp, int ret)
            throws InvalidProtocolBufferException {

        // The content is parsed before ret is checked, so a failed join still yields a response
        // whose channelId goes into the stats report.
        Signalingservice.JoinChannelResp joinResp = Signalingservice.JoinChannelResp.parseFrom(resp.getContent());
        if (ret == 0) {
            joinResp = normalizeJoinAnswer(joinResp);
        }

        if (ret != 0 && statsReporter != null) {
            // The join report is sent only on failure, with 0 as its last argument.
            statsReporter.reportJoin(joinResp.getChannelId(), ret, 0);
        }

        // Create result payload to notify client caller
        BaseResult result = new BaseResult();
        if (ret == 0) {
            // Set state to JOINED and mark join as successful
            long joinResponseTs = elapsedRealtimeMs();
            joinResponseReceived = true;
            // An answer that already carries candidates counts as a received remote candidate.
            answerHasCandidate = hasCandidateInAnswer(joinResp);
            // If the answer already carries candidates, the trickle wait in listenTcp is satisfied
            // from the start.
            remoteCandidateReceived = answerHasCandidate;
            Logger.tagged(TAG).event(
                    "%s event=join_response_received ts_ms=%d answerHasCandidate=%s sdpLength=%d",
                    "[JoinTiming]",
                    joinResponseTs,
                    answerHasCandidate,
                    joinResp.hasAnswer() ? joinResp.getAnswer().getSdp().length() : 0
            );
            if (answerHasCandidate && !firstCandidateLogged) {
                firstCandidateLogged = true;
                Logger.tagged(TAG).event(
                        "%s event=first_remote_ice_candidate_in_answer ts_ms=%d",
                        "[JoinTiming]",
                        joinResponseTs
                );
            }
            // JOINED is set before the flush, so candidates arriving from now on skip the cache in
            // sendLocalIceCandidate and go out directly.
            setState(SignalingState.JOINED);

            // Once joined, send the local ICE candidates cached before the join response
            flushCandidateCache();

            Logger.tagged(TAG).i("Joined channel successfully: %s", joinResp.getChannelId());
        } else {
            // ret 2 means the channel is full. Any other nonzero ret becomes JOIN_CHANNEL_FAILED,
            // with the raw ret in the message.
            if (ret == 2) {
                result = new BaseResult(
                        ErrorCode.JOIN_CHANNEL_FULL.getCode(),
                        "Channel is full."
                );
            } else {
                result = new BaseResult(
                        ErrorCode.JOIN_CHANNEL_FAILED.getCode(),
                        "Failed to join channel, server ret= " + ret
                );
            }
        }
        listener.onJoinResult(result, joinResp);
    }

    // State trigger for processing locally if a remote ICE Candidate is received
    private volatile boolean remoteCandidateReceived;

    // Handle peer-to-peer trickle candidate routing
    private void handleTrickleNotify(Common.MessageNotify resp, int ret)
            throws InvalidProtocolBufferException {
        // Mark that a remote ICE Candidate has already been received
        remoteCandidateReceived = true;

        // remoteCandidateReceived is set before ret is checked, so an error reply also stops the
        // 10 s trickle timer in listenTcp.
        if (ret == 0) {
            if (!firstCandidateLogged) {
                firstCandidateLogged = true;
                Logger.tagged(TAG).event(
                        "%s event=first_remote_trickle_ice_candidate ts_ms=%d",
                        "[JoinTiming]",
                        SystemClock.elapsedRealtime()
                );
            }
            Signalingservice.TrickleReq trickleNotify =
                    Signalingservice.TrickleReq.parseFrom(resp.getContent());

            // The server's candidate init fields are copied into a WebRTC IceCandidate without
            // further validation.
            IceCandidate candidate = new IceCandidate(
                    trickleNotify.getIceCandidateInit().getSdpMid(),
                    trickleNotify.getIceCandidateInit().getSdpMLineIndex(),
                    trickleNotify.getIceCandidateInit().getCandidate()
            );
            if (isDebugLogging()) {
                Logger.tagged(TAG).i(
                        "Received ICE candidate: %s, sdpMid: %s, sdpMLineIndex: %d",
                        LogSanitizer.sanitize(candidate.sdp),
                        candidate.sdpMid,
                        candidate.sdpMLineIndex
                );
            }
            listener.onRemoteIceCandidate(candidate);
        } else {
            Logger.tagged(TAG).w("Received TRICKLE error: %d", ret);
            // This goes through handleJoinFailure. During a reconnect it counts as a failed
            // attempt; otherwise it starts a full reconnect.
            handleJoinFailure(
                    ErrorCode.JOIN_CHANNEL_RECEIVED_TRICKLE_ERROR,
                    "Received TRICKLE error: ret= " + ret
            );
        }
    }

    // Handle other user reports notification
    private void handleReportedNotify(Common.MessageNotify resp) {
        try {
            // Parse errors here are only logged. Unlike the other commands, they produce no
            // onError callback.
            Signalingservice.ReportedNty reportedNty =
                    Signalingservice.ReportedNty.parseFrom(resp.getContent());
            String reporter = reportedNty.getReporter();
            Logger.tagged(TAG).i("Report ED Nty received: reporter=%s", reporter);
            listener.onReportedByPeer(reporter);
        } catch (InvalidProtocolBufferException e) {
            Logger.tagged(TAG).w("Failed to parse ReportEDNty: %s", describeError(e));
        }
    }

    // Response to client SDP update patch request
    private void handleUpdateSdpResponse(Common.MessageNotify resp, int ret)
            throws InvalidProtocolBufferException {
        Signalingservice.UpdateSDPResp updateSDPResp =
                Signalingservice.UpdateSDPResp.parseFrom(resp.getContent());

        // A zero ret passes the decompressed answer to onSdpUpdated. Any other ret reaches the
        // listener as onSdpUpdateFailed(ret, msg) and nothing else happens in this method.
        if (ret == 0) {
            Signalingservice.UpdateSDPResp normalized = normalizeUpdateAnswer(updateSDPResp);
            Logger.tagged(TAG).i("SDP updated successfully.");
            listener.onSdpUpdated(normalized);
            return;
        }

        String msg = "UpdateSdp response server error, ret=" + ret + ", escalating to full reconnect";
        Logger.tagged(TAG).d("%s", msg);
        listener.onSdpUpdateFailed(ret, msg);
    }

    private void sendHeartbeat() {
        // Runs on a scheduler thread. When outputStream is null, writeFrame only logs and returns
        // normally, so a missing stream does not start a reconnect from here.
        if (terminated.get()) {
            Logger.tagged(TAG).i("Heartbeat skipped after terminal disconnect.");
            return;
        }
        try {
            // Check if current thread is interrupted before sending
            if (Thread.currentThread().isInterrupted()) {
                Logger.tagged(TAG).d("Heartbeat task interrupted before sending. Exiting...");
                return;
            }

            // Re-check interruption before writing the frame
            if (Thread.currentThread().isInterrupted()) {
                Logger.tagged(TAG).d("Heartbeat task interrupted during preparation. Exiting...");
                return;
            }

            // Protocol definition: (HEARTBEAT byte tag). Write only HEARTBEAT
            writeFrame(Common.EProtocol.Proto.HEARTBEAT.getNumber(), null);
            Logger.tagged(TAG).v("Heartbeat sent");

        } catch (IOException | RuntimeException e) {
            // triggerReconnect does nothing while a sequence is already running, so repeated
            // heartbeat failures do not pile up reconnects.
            Logger.tagged(TAG).w("Failed to send heartbeat: %s", describeError(e));
            if (!terminated.get()) {
                triggerReconnect();
            }
        }
    }

    // Heartbeat Timeout Monitoring

    // Reconnect when nothing arrived from the server within the timeout
    private void checkHeartbeatTimeout() {
        if (terminated.get()) {
            return;
        }
        // Silence of connectTimeoutMs or more since the last inbound frame counts as a dead
        // connection; this check runs once, that long after the frame, so an equal span must
        // count. With 5000 ms, a frame received at t=0 and nothing after means a reconnect
        // when this runs at t≈5000. Wall-clock time is used, matching resetHeartbeatTimer.
        if (System.currentTimeMillis() - lastHeartbeatMs >= connectTimeoutMs) {
            Logger.tagged(TAG).d("Listen heartbeat timeout detected. %s", lastHeartbeatMs);
            // This mirrors handleReadDisconnect: silence before READY counts as a connect failure,
            // and the reconnect path depends on whether a sequence is already running.
            if (!state.isReadyOrLater()) {
                recordFailure();
            }
            // Silence during a reconnect, before onReconnectSuccess, counts as a failed retry.
            if (reconnecting.get()) {
                reconnectAgain();
            } else {
                triggerReconnect();
            }
        }
    }

    private void resetHeartbeatTimer() {
        if (terminated.get()) {
            return;
        }
        // cancel(true) interrupts a check that is already running. The scheduler's
        // remove-on-cancel policy also drops the cancelled task from the queue.
        if (heartbeatTimeoutTask != null && !heartbeatTimeoutTask.isCancelled()) {
            heartbeatTimeoutTask.cancel(true); // interrupt existing timeout task
        }
        lastHeartbeatMs = System.currentTimeMillis();
        // Schedule local checker in case no responses arrive in connectTimeout window
        // Schedule local checker looking for silence (timeout)
        if (executor == null || executor.isShutdown()) {
            Logger.tagged(TAG).d("Cannot schedule heartbeat listener check because scheduler is unavailable");
            return;
        }
        try {
            // Each inbound frame moves the deadline forward. With heartbeat replies every 3000 ms
            // and a 5000 ms window, the check keeps being rescheduled and never runs.
            heartbeatTimeoutTask = executor.schedule(
                    this::checkHeartbeatTimeout,
                    connectTimeoutMs,
                    TimeUnit.MILLISECONDS
            );
        } catch (RuntimeException e) {
            // A scheduler that was shut down rejects new work with a RuntimeException. Losing the
            // silence check is then treated like a broken link.
            Logger.tagged(TAG).w("Failed to schedule heartbeat listener check: %s", describeError(e));
            if (!terminated.get()) {
                triggerReconnect();
            }
        }
    }

    // Reconnection Triggers

    // Trigger current reconnection process
    // Manually triggers a full reconnect sequence
    public void triggerReconnect() {
        // Public entry point: the upper layer may call it, as well as the internal failure paths.
        if (terminated.get()) {
            Logger.tagged(TAG).i("Reconnect ignored after terminal disconnect.");
            return;
        }
        // Check if reconnect is in progress
        boolean wasReady = state.isReadyOrLater();
        if (!reconnecting.compareAndSet(false, true)) {
            Logger.tagged(TAG).d("Reconnection is already in progress. Skipping...");
            return;
        }
        // Restart disconnect timing when a ready connection drops
        if (wasReady) {
            // markDisconnectStart restarts the stats window at this moment. Retries of a connect
            // that never reached READY keep the window opened by markConnectStart.
            markDisconnectStart();
        }
        // Each new sequence starts counting from zero. The scheduled task increments the counter
        // before connecting, so the first attempt logs 1.
        reconnectAttempt = 0;
        Logger.tagged(TAG).i("Triggering reconnection...");
        listener.onReconnectTriggered();
        // Execute reconnect after backoff delay
        scheduleReconnect();
    }

    private boolean isReconnectQueued() {
        synchronized (reconnectLock) {
            // A task that has finished or been cancelled counts as not queued.
            return reconnectTask != null && !reconnectTask.isDone();
        }
    }

    private void scheduleReconnect() {
        if (terminated.get()) {
            reconnecting.set(false);
            Logger.tagged(TAG).i("Reconnect scheduling skipped after terminal disconnect.");
            return;
        }
        if (executor == null || executor.isShutdown()) {
            Logger.tagged(TAG).d("Scheduler is not available or has been shut down. Cannot schedule reconnection.");
            reconnecting.set(false);
            return;
        }
        // The delay is computed from the current retryDelayMs, which reconnectAgain grows.
        // baseDelay is kept only for the log.
        int delay = computeBackoffDelay(retryDelayMs);
        final int baseDelay = retryDelayMs;
        synchronized (reconnectLock) {
            // A second request while one is queued is dropped. The reconnecting flag stays set,
            // and the queued attempt serves both requests.
            if (reconnectTask != null && !reconnectTask.isDone()) {
                Logger.tagged(TAG).i("Reconnect attempt already queued (delay=%d ms), coalescing duplicate signal.", delay);
                return;
            }

            try {
                reconnectTask = executor.schedule(() -> {
                    // The task clears its own slot first. Failures that occur during
                    // reconnectToServer can then queue the next attempt through reconnectAgain
                    // instead of being merged away.
                    synchronized (reconnectLock) {
                        reconnectTask = null;
                    }
                    if (terminated.get()) {
                        reconnecting.set(false);
                        Logger.tagged(TAG).i("Reconnect attempt skipped after terminal disconnect.");
                        return;
                    }

                    reconnectAttempt++;
                    Logger.tagged(TAG).d(
                            "Attempting to reconnect, attempt %d, delay: %d ms, baseDelay: %d ms, retryLimit: unlimited",
                            reconnectAttempt,
                            delay,
                            baseDelay
                    );

                    // Runs on a scheduler thread. reconnectToServer shuts down this same executor
                    // and connectToSignalingServer creates a new one.
                    reconnectToServer();
                }, delay, TimeUnit.MILLISECONDS);
            } catch (RuntimeException e) {
                // If scheduling fails, the sequence ends, the flag is cleared and an error with
                // isFatal true is reported, so a later trigger can start again.
                Logger.tagged(TAG).w("Failed to schedule reconnect: %s", describeError(e));
                reconnecting.set(false);
                reconnectTask = null;
                listener.onError(
                        ErrorCode.TCP_RECONNECT_FAIL_AGAIN,
                        "Failed to schedule reconnect: " + e.getClass().getSimpleName(),
                        true
                );
            }
        }
    }

    public boolean isReconnecting() {
        return reconnecting.get();
    }

    // Report reconnect success and restore the base retry delay
    public void onReconnectSuccess() {
        // Nothing in this class calls this method. The upper layer reports success once its own
        // flow has completed, and until then reconnecting stays true.
        if (terminated.get()) {
            Logger.tagged(TAG).i("Reconnect success ignored after terminal disconnect.");
            return;
        }
        Logger.tagged(TAG).event("Reconnect successful!");
        // Reports the attempt count of the sequence that just succeeded. retryLimit is
        // always -1 in this class.
        ReconnectResult reconnectResult = new ReconnectResult(reconnectAttempt, retryLimit);
        // Order matters: the result is sent first, then the flag is cleared, then any queued retry
        // is cancelled. The delay goes back to the configured base.
        listener.onReconnectResult(reconnectResult);
        reconnecting.set(false);
        cancelReconnect();
        retryDelayMs = configs.getTcpRetryDelayMs();
    }

    // Report a failed reconnect attempt and schedule the next one
    public void reconnectAgain() {
        // Public, so the upper layer can report a failed attempt. If a retry is already queued,
        // the signal is merged into it, and neither the count nor the delay changes.
        if (terminated.get()) {
            reconnecting.set(false);
            Logger.tagged(TAG).i("Reconnect retry ignored after terminal disconnect.");
            return;
        }
        if (isReconnectQueued()) {
            Logger.tagged(TAG).i("Reconnect again: retry already queued, coalescing duplicate failure signal.");
            return;
        }
        Logger.tagged(TAG).d("Reconnect again, currentRetryCount=%d , will retry...", reconnectAttempt);
        ReconnectResult reconnectResult = new ReconnectResult(reconnectAttempt, retryLimit);
        reconnectResult.setErrorCode(ErrorCode.TCP_RECONNECT_FAIL_AGAIN);
        listener.onReconnectResult(reconnectResult); // Broadcast result of failed retry
        // Increase delay slightly by 1000ms to slow down rapid looping retries
        retryDelayMs = Math.min(retryDelayMs + 1000, maxRetryDelayMs);
        scheduleReconnect(); // Re-trigger loop sequence
    }

    // Handle failure during Join sequence execution
    private void handleJoinFailure(ErrorCode errorCode, String message) {
        if (terminated.get()) {
            Logger.tagged(TAG).i("Ignoring join flow failure after terminal disconnect.");
            return;
        }
        // During a reconnect sequence, a failed join is counted as one more failed attempt.
        // Outside one, the state is dropped to DISCONNECTED and a fresh sequence begins.
        if (reconnecting.get()) {
            // If currently reconnecting, proceed to plan reattempts
            Logger.tagged(TAG).d("Reconnect flow failed during join stage: %s", LogSanitizer.sanitize(message));
            listener.onJoinFlowFailed(); // Report flow failure explicitly
            reconnectAgain();
        } else {
            // First join attempt failed: go through the full reconnect path
            Logger.tagged(TAG).d("Initial join flow failed, triggering reconnect. code=%s, message=%s",
                    errorCode, LogSanitizer.sanitize(message));
            listener.onJoinFlowFailed();
            setState(SignalingState.DISCONNECTED);
            triggerReconnect();
        }
    }

    // Connectivity Termination & Intentional Clean Up

    // Reset properties and stop reconnect logic after intentional leave
    public void leaveRoom() {
        // The client is marked terminal before anything else, so that no reconnect fires while
        // closing. The close and onLeft then run off the caller's thread.
        markTerminal("leaveRoom");
        cancelTasks(); // Stop active heartbeat / reconnect periodic loops
        scheduleLeave(); // Cleanly dispatch closing loop
    }
    // Stop active periodic scheduler tasks safely
    public void cancelTasks() {
        // shutdownNow interrupts running tasks and drops queued ones, including heartbeat and
        // silence checks. A scheduler is only created again in connectToSignalingServer.
        if (executor != null && !executor.isShutdown()) {
            // shutdownNow() forces the executor to stop all actively executing tasks
            List<Runnable> pendingTasks = executor.shutdownNow();
            Logger.tagged(TAG).d("Cancelled %d pending tasks.", pendingTasks.size());
        }
        executor = null;
        heartbeatTask = null;
        heartbeatTimeoutTask = null;
        cancelReconnect();
    }

    private void cancelReconnect() {
        synchronized (reconnectLock) {
            // cancel(false) lets a reconnect that is already running finish. Only a queued one is
            // stopped.
            Future task = reconnectTask;
            reconnectTask = null;
            if (task != null && !task.isDone()) {
                task.cancel(false);
            }
        }
    }

    private void scheduleLeave() {
        // The close and the onLeft callback run together on TaskRunner, so onLeft follows the
        // socket teardown.
        TaskRunner.execute(() -> {
            closeConnection();
            listener.onLeft(this);
        });
    }

    // Shuts down all sockets and streams opened by this instance
    private void closeConnection() {
        Logger.tagged(TAG).i("Tcp Closing connection...");
        // The state is written directly, without setState, so the listen loop and isActiveListener
        // see a closed state before the streams go away.
        state = SignalingState.DISCONNECTED;

        if (heartbeatTask != null) {
            heartbeatTask.cancel(true); // Interrupt any active blocking heartbeats
            heartbeatTask = null;
        }

        if (heartbeatTimeoutTask != null) {
            heartbeatTimeoutTask.cancel(true); // Interrupt timeout checkers
            heartbeatTimeoutTask = null;
        }

        // The listen thread is stopped before its stream is closed. The closing read then fails,
        // and that failure counts as an intentional disconnect.
        interruptListenThread();

        try {
            if (inputStream != null) {
                inputStream.close();
                // Each field is set to null only after its close succeeds. Every resource has its
                // own try block, so one failure does not skip the others.
                inputStream = null;
            }
        } catch (IOException e) {
            Logger.tagged(TAG).d("Error closing inputStream: %s", describeError(e));
        }

        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
            Logger.tagged(TAG).d("Error closing outputStream: %s", describeError(e));
        }

        // Finally, close physical Socket
        try {
            if (socket != null && !socket.isClosed()) {
                socket.close();
                Logger.tagged(TAG).i("Socket connection closed");
            }
            // The reference is cleared even when the socket was already closed. An IOException
            // from close skips this line and reports a non-fatal error.
            socket = null;
        } catch (IOException e) {
            String message = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Unknown error";
            Logger.tagged(TAG).w("closeConnection failed: %s", describeError(e));
            listener.onError(ErrorCode.TCP_ClOSE_FAILED, message, false);
        }

        try {
            if (shutdownHook != null) {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
                shutdownHook = null;
            }
        } catch (IllegalStateException ignored) {
            // Shutdown is already in progress.
        }
    }

    // Flushing Delayed Candidates on Join Response
    // Clear and transmit cached local ICE Candidates right after join handshake
    private void flushCandidateCache() {
        Logger.tagged(TAG).i("Flushing ICE candidate cache (TCP is now ready).");

        // The cache is copied and cleared under the lock, then sent outside it, so new candidates
        // are not blocked behind network sends.
        List<IceCandidate> snapshot;
        synchronized (candidateLock) {
            if (pendingCandidates.isEmpty()) {
                return; // No cached candidates to forward
            }
            snapshot = new ArrayList<>(pendingCandidates);
            pendingCandidates.clear();
        }

        for (IceCandidate candidate : snapshot) {
            sendIceCandidate(candidate);
        }
    }

    // Message Protocol Sending Wrapper Methods
    private void sendProtoMessage(Signalingservice.ESignaling.Proto proto, ByteString dataByte)
            throws IOException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        // A null payload becomes an empty ByteString. If the socket is not connected, the method
        // returns without throwing, so callers cannot detect that nothing was sent.
        if (proto == null) {
            throw new IllegalArgumentException("proto is null");
        }
        if (dataByte == null) {
            dataByte = ByteString.EMPTY;
        }
        Logger.tagged(TAG).i("sendMessage() called with: proto = [%s], payloadBytes = [%d]",
                proto.name(), dataByte.size());

        // Make sure TCP socket is open before transmitting
        if (!isSocketConnected()) {
            Logger.tagged(TAG).d("Socket is not connected, cannot send message: %s",
                    proto.name()
            );
            return;
        }

        // Construct ProtoReq (cmd + data) request packet
        Common.ProtoReq req = Common.ProtoReq.newBuilder()
                .setCmd(proto.getNumber()) // Cmd is outbound proto number
                .setData(dataByte)
                .build();

        // The whole ProtoReq, command and data together, is encoded as one unit. The crypto
        // exceptions declared above come from this encoding.
        byte[] encoded = PayloadCodec.encode(req.toByteArray());

        // Transmit tcp frame SIGNALING
        writeFrame(Common.EProtocol.Proto.SIGNALING.getNumber(), encoded);
    }

    // Scheduler for heartbeat, timeout checks and reconnects
    private ScheduledExecutorService createScheduler() {
        // Two threads let the heartbeat, the silence check and a reconnect run side by side.
        // Remove-on-cancel keeps the queue from filling up with the silence checks cancelled on
        // every frame.
        ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(2);
        scheduler.setRemoveOnCancelPolicy(true);
        return scheduler;
    }

    // Write bytes frame [byte | length | body] to Socket
    private void writeFrame(int protocol, byte[] body) throws IOException {
        // Writer Lock single-writes the socket
        synchronized (writeLock) {
            // Frame layout: one protocol byte (low 8 bits), then, if there is a body, a 4-byte
            // big-endian length and the body. A 300-byte body gives 1 + 4 + 300 = 305 bytes. A
            // null or empty body gives a single byte.
            DataOutputStream out = outputStream;
            if (out != null) {
                out.writeByte(protocol);
                if (body != null && body.length > 0) {
                    out.writeInt(body.length);
                    out.write(body);
                }
                out.flush();
            } else {
                Logger.tagged(TAG).w(
                        "Output stream is null, skip tcp frame: protocol=%d, payloadBytes=%d",
                        protocol,
                        body == null ? 0 : body.length
                );
            }
        }
    }

    // Outward API for clients to init their signalingClient

    // Open connection and start TCP socket sub-loops
    public void connectToSignalingServer() {
        // Runs on the caller's thread and blocks for up to connectTimeoutMs in connect, unless
        // called from the scheduled reconnect task.
        Logger.tagged(TAG).i("connectToSignalingServer called, state=%s", state);
        if (terminated.get()) {
            Logger.tagged(TAG).d("connectToSignalingServer ignored after terminal disconnect.");
            return;
        }

        // A second call after READY does not reconnect. It answers onJoinResult with
        // ALREADY_CONNECTED and a null response.
        if (state.isReadyOrLater()) {
            Logger.tagged(TAG).d("TCP is already connected and ready.");
            BaseResult baseResult = new BaseResult(
                    ErrorCode.JOIN_CHANNEL_ALREADY_CONNECTED.getCode(),
                    "Signaling service is already connected and ready."
            );
            listener.onJoinResult(baseResult, null);
            return;
        }

        // Pre-connection parameter validations
        if (isNullOrEmpty(host) || port <= 0 || isNullOrEmpty(token)) {
            Logger.tagged(TAG).w("Invalid signaling params, ip=%s, port=%d, tokenEmpty=%s", LogSanitizer.sanitize(host), port, isNullOrEmpty(token));
            listener.onConnectFailed(
                    ErrorCode.INVALID_PARAMETER,
                    "Invalid signaling parameters"
            );
            return;
        }

        // Order: the stats window is opened, the old scheduler is dropped, and a new one is
        // created before tcpInit needs it. The join flags and the candidate cache are then reset
        // so nothing carries over from the previous session.
        markConnectStart();
        cancelTasks();
        executor = createScheduler();
        resetJoinState();
        remoteCandidateReceived = false;
        synchronized (candidateLock) {
            pendingCandidates.clear();
        }

        setState(SignalingState.CONNECTING);
        try {
            // Create socket with explicit timeout rather than blocking indefinitely
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), connectTimeoutMs);
            // The read timeout is set to the same value as the connect timeout, which paces
            // listenTcp's timer checks.
            socket.setSoTimeout(connectTimeoutMs);
            Logger.tagged(TAG).event(
                    "%s event=tcp_socket_connected ts_ms=%d",
                    "[JoinTiming]",
                    SystemClock.elapsedRealtime()
            );
            // The client may have been terminated during the blocking connect. The new socket is
            // then closed instead of being authenticated.
            if (terminated.get()) {
                Logger.tagged(TAG).i("TCP connect completed after terminal disconnect, closing socket.");
                closeConnection();
                return;
            }

            outputStream = new DataOutputStream(socket.getOutputStream());
            // Buffering lets listenTcp's single-byte reads and readInt avoid one system call per
            // byte.
            inputStream = new DataInputStream(
                    new BufferedInputStream(socket.getInputStream())
            );

            // Handshake
            tcpInit(token);
        } catch (IOException e) {
            if (terminated.get()) {
                Logger.tagged(TAG).i("connectToSignalingServer stopped after terminal disconnect: %s", describeError(e));
                setState(SignalingState.DISCONNECTED);
                return;
            }
            Logger.tagged(TAG).w("connectToSignalingServer failed: %s", describeError(e));
            setState(SignalingState.DISCONNECTED);
            // The failure is counted and reported, but no retry is scheduled here. The caller or
            // the listener decides what happens next.
            recordFailure();
            listener.onConnectFailed(ErrorCode.TCP_CONNECT_FAILED, "Failed to connect to signaling server");
        }
    }

    // Join Voice Channel Request API
    public void sendJoinRoom(String channelId, SessionDescription offerSdp, boolean isMicrophoneClosed, ChannelType channelType) {
        if (terminated.get()) {
            Logger.tagged(TAG).d("sendJoinRoomMessage ignored after terminal disconnect.");
            return;
        }
        // A null offer becomes a null SDP and is rejected as INVALID_PARAMETER below, after the
        // debug log.
        String localSdp = offerSdp == null ? null : offerSdp.description;
        if (isDebugLogging()) {
            String fmtpForLog = SdpFmtpUtil.buildFmtpLine(configs);
            String normalizedFmtpForLog = SdpFmtpUtil.normalizeFmtp(fmtpForLog);
            Logger.tagged(TAG).i(
                    "sendJoinRoomMessage() called with: channelId = [%s], sdp = [%s], " +
                            "isMicrophoneClosed = [%s], channelType = [%s], sdpFmtpLine = [%s]",
                    channelId,
                    LogSanitizer.sanitize(localSdp),
                    isMicrophoneClosed,
                    channelType,
                    normalizedFmtpForLog
            );
        }
        if (isNullOrEmpty(channelId) || isNullOrEmpty(localSdp)) {
            BaseResult baseResult = new BaseResult(
                    ErrorCode.INVALID_PARAMETER.getCode(),
                    "Channel ID or local SDP is empty"
            );
            listener.onJoinResult(baseResult, null);
            return;
        }

        // JOINING together with joinStartMs starts the 10,000 ms wait for the answer or a
        // candidate that listenTcp enforces.
        setState(SignalingState.JOINING);
        joinStartMs = SystemClock.elapsedRealtime();
        // Only SFU maps to the SFU type. Every other value, null included, is sent as MCU.
        Common.EVoiceService.ChannelType protoType =
                channelType == ChannelType.SFU
                        ? Common.EVoiceService.ChannelType.ChannelType_SFU
                        : Common.EVoiceService.ChannelType.ChannelType_MCU;

        // Transform offer SDP structure
        Common.RTCSessionDescription rtcOffer =
                buildSessionDescription(
                        Common.EVoiceService.SDP.SDP_OFFER,
                        localSdp,
                        configs.isAudioSdpCompressEnable()
                );

        Signalingservice.JoinChannelReq.Builder reqBuilder = Signalingservice.JoinChannelReq.newBuilder()
                .setChannelId(channelId)
                .setOffer(rtcOffer)
                .setMicrophoneIsClose(isMicrophoneClosed)
                .setChannelType(protoType)
                .setClientTimestamp((int) (System.currentTimeMillis() / 1000))
                .setInitRemoteSpeakingCount(configs.getAudioInitialRemoteSpeakingCount())
                .setMaxRemoteSpeakingCount(configs.getAudioMaxRemoteSpeakingCount());

        try {
            // Sent synchronously on the caller's thread, not through sendSignal, so the READY
            // check and the TaskRunner hop are bypassed here.
            sendProtoMessage(Signalingservice.ESignaling.Proto.Proto_JOIN_Channel, reqBuilder.build().toByteString());
            Logger.tagged(TAG).event("%s event=join_request_sent ts_ms=%d", "[JoinTiming]", joinStartMs);
        } catch (Exception e) {
            Logger.tagged(TAG).w("Failed to send join room request: %s", describeError(e));
            BaseResult baseResult = new BaseResult(
                    ErrorCode.TCP_MESSAGE_SEND_FAILED.getCode(),
                    "Failed to send join room request, " + e.getMessage()
            );
            listener.onJoinResult(baseResult, null);
        }
    }

    public void sendUpdateOffer(SessionDescription sessionDescription) {
        // Uses the same Proto_UPDATE_SDP path, with the SDP marked as an offer.
        sendUpdateSdp(sessionDescription, Common.EVoiceService.SDP.SDP_OFFER);
    }

    private void sendUpdateSdp(SessionDescription sdp, Common.EVoiceService.SDP sdpType) {
        String originSdp = sdp == null ? null : sdp.description;
        if (isDebugLogging()) {
            Logger.tagged(TAG).i(
                    "sendUpdateSdp() called with: type = [%s], sdp = [%s]",
                    sdpType,
                    LogSanitizer.sanitize(originSdp)
            );
        }

        // A null or empty SDP is dropped with only a debug log and no callback.
        if (isNullOrEmpty(originSdp)) {
            Logger.tagged(TAG).d("sendUpdateSdp skipped: SDP is empty");
            return;
        }

        Common.RTCSessionDescription offer = buildSessionDescription(
                sdpType,
                originSdp,
                configs.isAudioSdpCompressEnable()
        );

        // The SDP goes into the request's offer field whatever sdpType is.
        Signalingservice.UpdateSDPReq updateRequest =
                Signalingservice.UpdateSDPReq.newBuilder()
                        .setOffer(offer)
                        .build();

        sendSignal(Signalingservice.ESignaling.Proto.Proto_UPDATE_SDP, updateRequest.toByteString());
    }


    // Broadcast a candidate to the target Channel Signaling Server
    public void sendLocalIceCandidate(IceCandidate candidate) {
        // Invalid candidates are dropped. Before the client has joined, valid ones are cached, and
        // the oldest is evicted once 128 are waiting.
        if (!isValidCandidate(candidate)) {
            Logger.tagged(TAG).d("Invalid ICE candidate, skip send");
            return;
        }
        // Check join status; defer transmission if Join response not yet established
        synchronized (candidateLock) {
            if (!state.isJoinedOrLater()) {
                if (pendingCandidates.size() >= MAX_CANDIDATE_CACHE) {
                    pendingCandidates.remove(0);
                }
                pendingCandidates.add(candidate);
                Logger.tagged(TAG).i("Caching ICE candidate (Join response not ready). Cache size: %d", pendingCandidates.size());
                return;
            }
        }

        // Joined already: transmit trickle candidate
        sendIceCandidate(candidate);
    }

    // Compose and dispatch peer candidates as proto trickle commands
    private void sendIceCandidate(IceCandidate candidate) {
        // Validated again because flushCandidateCache also reaches this method.
        if (!isValidCandidate(candidate)) {
            return;
        }

        if (isDebugLogging()) {
            Logger.tagged(TAG).i(
                    "Sending ICE candidate: %s, sdpMid: %s, sdpMLineIndex: %d, serverUrl: %s",
                    LogSanitizer.sanitize(candidate.sdp),
                    candidate.sdpMid,
                    candidate.sdpMLineIndex,
                    LogSanitizer.sanitize(candidate.serverUrl)
            );
        }

        Common.ICECandidateInit icecandidateInit =
                Common.ICECandidateInit.newBuilder()
                        .setCandidate(candidate.sdp)
                        .setSdpMid(candidate.sdpMid)
                        .setSdpMLineIndex(candidate.sdpMLineIndex)
                        .setUsernameFragment(candidate.serverUrl == null ? "" : candidate.serverUrl)
                        .build();

        Signalingservice.TrickleReq trickleReq =
                Signalingservice.TrickleReq.newBuilder()
                        .setIceCandidateInit(icecandidateInit)
                        .build();

        // Goes through sendSignal, so a candidate flushed before READY is refused there and
        // reported through onError.
        sendSignal(Signalingservice.ESignaling.Proto.Proto_TRICKLE, trickleReq.toByteString());
    }

    // Mute target accounts on channel
    public boolean muteMembers(List accountIds) {
        // Mute specific member accounts inside channel
        List ids = sanitizeIds(accountIds);

        // The request is built from the sanitized ids, so an empty or null input still sends a
        // request with no accounts.
        Signalingservice.ChannelMuteReq reqMute =
                Signalingservice.ChannelMuteReq.newBuilder()
                        .addAllAccountIds(ids)
                        .build();

        if (!sendSignal(Signalingservice.ESignaling.Proto.Proto_MUTE, reqMute.toByteString())) {
            return false;
        }
        // The callback fires once the send is queued, before the frame is written and before the
        // server replies.
        listener.onMembersMuted(ids);
        return true;
    }

    private static List sanitizeIds(List accountIds) {
        // Null and empty ids are removed. ["a", "", "b"] gives ["a", "b"]: at index 1 a copy is
        // started with "a", and "b" is appended later. Any element that is not a String throws
        // ClassCastException.
        if (accountIds == null || accountIds.isEmpty()) {
            return Collections.emptyList();
        }
        if (accountIds.size() == 1) {
            String id = (String) accountIds.get(0);
            if (id == null || id.isEmpty()) {
                return Collections.emptyList();
            }
            return Collections.singletonList(id);
        }
        List sanitized = null;
        for (int i = 0; i < accountIds.size(); i++) {
            String id = (String) accountIds.get(i);
            if (id == null || id.isEmpty()) {
                if (sanitized == null) {
                    sanitized = new ArrayList(accountIds.size());
                    for (int j = 0; j < i; j++) {
                        sanitized.add(accountIds.get(j));
                    }
                }
            } else if (sanitized != null) {
                sanitized.add(id);
            }
        }
        if (sanitized == null) {
            // With nothing to remove, the caller's own list is returned and shared rather than
            // copied.
            return accountIds;
        }
        return sanitized;
    }

    // Unmute target accounts on channel
    public boolean unmuteMembers(List accountIds) {
        List ids = sanitizeIds(accountIds);

        Signalingservice.ChannelUnMuteReq reqUnmute =
                Signalingservice.ChannelUnMuteReq.newBuilder()
                        .addAllAccountIds(ids)
                        .build();

        if (!sendSignal(Signalingservice.ESignaling.Proto.Proto_UNMUTE, reqUnmute.toByteString())) {
            return false;
        }
        // As with mute, the callback reflects that the request was queued, not that the server
        // confirmed it.
        listener.onMembersUnmuted(ids);
        return true;
    }

    // Set target users who can receive our local audio
    public void setReceivers(List accountIds, boolean isAll) {
        List ids = sanitizeIds(accountIds);

        Signalingservice.SetReceiverReq reqReceive =
                Signalingservice.SetReceiverReq.newBuilder()
                        .addAllAccountIds(ids)
                        .setIsAll(isAll)
                        .build();

        // sendSignal's return value is ignored, so a refused send shows up only through onError.
        sendSignal(Signalingservice.ESignaling.Proto.Proto_SET_RECEIVER, reqReceive.toByteString());
    }

    // Sync our microphone on/off state with the server
    public void sendMicrophoneState(boolean isMicrophoneOn) {
        Logger.tagged(TAG).i("sendMicrophoneState() called with: isMicrophoneOn = [%s]", isMicrophoneOn);

        Signalingservice.ChangeMicrophoneStatusReq req =
                Signalingservice.ChangeMicrophoneStatusReq.newBuilder()
                        .setIsOpen(isMicrophoneOn)
                        .build();

        // The request is sent through sendSignal, so it only goes out once the connection is
        // READY.
        sendSignal(Signalingservice.ESignaling.Proto.Proto_CHANGE_MICROPHONE_STATUS, req.toByteString());
    }

    // Sync our speaker mute state with the server
    public void sendSpeakerMuteState(boolean isMuted) {
        Logger.tagged(TAG).i("sendSpeakerMuteState() called with: isMute = [%s]", isMuted);

        Signalingservice.ChangeSpeakerMuteStatusReq req =
                Signalingservice.ChangeSpeakerMuteStatusReq.newBuilder()
                        .setIsMute(isMuted)
                        .build();

        sendSignal(Signalingservice.ESignaling.Proto.Proto_CHANGE_SPEAKER_MUTE_STATUS, req.toByteString());
    }

    // Broadcast local speaking status to the given channel mates
    public void syncSpeakingStatus(boolean isSpeaking, List channelMates) {
        // A null list becomes an empty one, because addAllChannelMates needs a collection.
        Signalingservice.SyncSpeakingStatusReq req =
                Signalingservice.SyncSpeakingStatusReq.newBuilder()
                        .setIsSpeaking(isSpeaking)
                        .addAllChannelMates(channelMates == null ? Collections.emptyList() : channelMates)
                        .build();

        Logger.tagged(TAG).i(
                "[SpeakingStatusTargets] sending isSpeaking=%s, channelMates=%s",
                isSpeaking,
                req.getChannelMatesList()
        );
        sendSignal(Signalingservice.ESignaling.Proto.Proto_SYNC_SPEAKING_STATUS, req.toByteString());
    }

    // Report our connection performance stats dynamically
    public void reportMetrics(float delay, float dropRate, float jitter, float ping) {
        Logger.tagged(TAG).i(
                "reportMetrics() called with: delay = [%s], dropRate = [%s], jitter = [%s], ping = [%s]",
                delay,
                dropRate,
                jitter,
                ping
        );

        Signalingservice.ReportMetricsReq req =
                Signalingservice.ReportMetricsReq.newBuilder()
                        .setDelay(delay)
                        .setDropRate(dropRate)
                        .setJitter(jitter)
                        .setPing(ping)
                        .build();

        // Sent only when the connection is READY. Otherwise sendSignal reports the refusal through
        // onError.
        sendSignal(Signalingservice.ESignaling.Proto.Proto_REPORT_METRICS, req.toByteString());
    }

    // Report the given members to the signaling server
    public void reportMembers(List accountIds) {
        List ids = sanitizeIds(accountIds);

        Signalingservice.ChannelReportReq req =
                Signalingservice.ChannelReportReq.newBuilder()
                        .addAllAccountIds(ids)
                        .build();

        // The ids pass through sanitizeIds first, like the mute requests.
        sendSignal(Signalingservice.ESignaling.Proto.Proto_REPORT, req.toByteString());
    }

    public boolean flushStats() {
        // Returns false when there is no reporter or it is disabled. Otherwise it reports the open
        // window with the final flag false, where reportAndResetStats passes true, and resets the
        // counters.
        if (statsReporter == null || !statsReporter.isEnabled()) {
            return false;
        }
        long duration = tcpStartMs > 0 ? (System.currentTimeMillis() - tcpStartMs) : 0;
        statsReporter.reportSignalingLogin(
                channelId,
                host,
                port,
                duration,
                failedAttempts,
                reconnecting.get(),
                false
        );
        tcpStartMs = 0;
        failedAttempts = 0;
        return true;
    }

    // Interface that bridges SignalingClient events to the upper layer.
    public interface SignalingListener {

        // Called after the login/authentication flow succeeds.
        void onTcpReady();

        // Called when a reconnect attempt starts.
        void onReconnectTriggered();

        // Called after the reconnect attempt finishes.
        void onReconnectResult(ReconnectResult result);

        // Called when the join flow fails.
        void onJoinFlowFailed();

        // Called when joining a voice channel has finished.
        void onJoinResult(BaseResult baseResult, Signalingservice.JoinChannelResp resp);

        // Called when another member joins the channel.
        void onOtherJoined(String accountId, String platform);

        // Called when another member leaves the channel.
        void onOtherLeft(String accountId, int reason);

        // Called when a remote member's speaking status is received.
        void onSpeakingChanged(String accountId, boolean speaking);

        // Called when the channel is left intentionally.
        void onLeft(SignalingClient client);

        // Called when a member mute notification arrives.
        void onOtherMuted(String accountId);

        // Called when local mute request updates the muted member list.
        void onMembersMuted(List accountIds);

        // Called when a member unmute notification arrives.
        void onOtherUnmuted(String accountId);

        // Called when members are unmuted.
        void onMembersUnmuted(List accountIds);

        // Called when this account is reported by another member.
        void onReportedByPeer(String accountId);

        // Called when an error occurs.
        void onError(ErrorCode errorCode, String message, boolean isFatal);

        // Called when account status changes.
        void onAccountEvent(SignalingClient client, int errorCode, String errorRet);

        // Called when the connection to the signaling server fails.
        void onConnectFailed(ErrorCode errorCode, String message);

        // Called when an SDP update request fails.
        void onSdpUpdateFailed(int errorCode, String message);

        // Called when a remote SDP update request is received.
        void onRemoteSdpUpdate(Signalingservice.UpdateSDPReq updateRequest);

        // Called when the server acknowledges an SDP update.
        void onSdpUpdated(Signalingservice.UpdateSDPResp updateResponse);

        // Called when a trickle ICE candidate is received from the remote endpoint.
        void onRemoteIceCandidate(IceCandidate candidate);

        // Called when a signaling-layer error occurs.
        void onSignalingError(ErrorCode errorCode, String message);

    }

    // Initiate initial encrypted token protocol INIT authentication handshake
    public void tcpInit(String token) {
        // Opens a stats window only if none is open; after connectToSignalingServer one already
        // is, so this does nothing then.
        markConnectStart();
        if (terminated.get()) {
            Logger.tagged(TAG).i("tcpInit ignored after terminal disconnect.");
            closeConnection();
            return;
        }

        try {
            if (outputStream == null || isNullOrEmpty(token)) {
                throw new IOException("Output stream or token is empty");
            }
            // Use the pre-encrypted token when available
            byte[] payload = encryptedToken != null
                    ? encryptedToken
                    : PayloadCodec.encode(token.getBytes("UTF-8"));

            writeFrame(Common.EProtocol.Proto.INIT.getNumber(), payload);
            // AUTHENTICATING is set once INIT has been written. READY is reached only when
            // listenTcp reads the first heartbeat reply.
            setState(SignalingState.AUTHENTICATING);
            // Arms the silence check, so a server that never answers the INIT or the heartbeats
            // leads to a reconnect.
            resetHeartbeatTimer();
            startListenThread();
            startHeartbeat();

        } catch (Exception e) {
            if (terminated.get()) {
                Logger.tagged(TAG).i("tcpInit stopped after terminal disconnect: %s", describeError(e));
                closeConnection();
                return;
            }
            // Any failure is counted, reported as SIGNALING_STREAM_INIT_FAILED and followed by
            // closing the socket. No retry is scheduled here.
            String message = "tcpInit Failed:" + e.getMessage();
            Logger.tagged(TAG).w("%s", LogSanitizer.sanitize(message));
            recordFailure();
            listener.onConnectFailed(ErrorCode.SIGNALING_STREAM_INIT_FAILED, message);
            closeConnection();
        }
    }

    // Re-open the connection after tearing down the current one
    private void reconnectToServer() {
        // Called only from the scheduled reconnect task. It fully tears down the old connection
        // before connectToSignalingServer builds a new one.
        if (terminated.get()) {
            reconnecting.set(false);
            Logger.tagged(TAG).i("reconnectToServer ignored after terminal disconnect.");
            return;
        }
        cancelTasks();       // Terminate pending periodic threads
        closeConnection();   // Clean up prior broken pipes
        connectToSignalingServer();  // Re-open
    }

    // Call when a connection attempt starts but tcp_start has not been recorded yet.
    private void markConnectStart() {
        // Only the first call in a window sets the start. Later retries keep it, so the reported
        // duration spans every attempt and failedAttempts counts each one.
        if (tcpStartMs <= 0) {
            tcpStartMs = System.currentTimeMillis();
            failedAttempts = 0;
        }
    }

    private long elapsedSinceConnect() {
        // Fall back to the current timestamp when connect was not marked yet.
        markConnectStart();
        // If no window is open, one is started now, so the result is about 0 ms rather than the
        // time since 1970.
        return System.currentTimeMillis() - tcpStartMs;
    }

    private void reportAndResetStats() {
        // Called on READY. It reports the time since the window opened and the failure count with
        // the final flag true, then closes the window.
        if (statsReporter != null) {
            statsReporter.reportSignalingLogin(
                    channelId,
                    host,
                    port,
                    elapsedSinceConnect(),
                    failedAttempts,
                    reconnecting.get(),
                    true
            );
        }
        tcpStartMs = 0;
        failedAttempts = 0;
    }

    private void recordFailure() {
        // Not atomic. Increments can come from the listen thread, scheduler threads and the
        // caller's thread.
        failedAttempts++;
    }

    private void resetJoinState() {
        // remoteCandidateReceived is reset separately in connectToSignalingServer, next to this
        // call.
        joinResponseReceived = false;
        firstCandidateLogged = false;
        answerHasCandidate = false;
        joinStartMs = 0;
    }

    private void markDisconnectStart() {
        // Unlike markConnectStart, this always overwrites, so the window restarts at the moment a
        // READY link drops.
        tcpStartMs = System.currentTimeMillis();
        failedAttempts = 0;
    }

    private static String describeError(Throwable error) {
        // A null message yields only the class name. Otherwise the result is "IOException: "
        // followed by the sanitized message, so raw server text never reaches the logs.
        String message = error.getMessage();
        if (message == null) {
            return error.getClass().getSimpleName();
        }
        return error.getClass().getSimpleName() + ": " + LogSanitizer.sanitize(message);
    }

    // Disconnect All Clean Up Cycle: leave logic + disconnect + terminate executors
    public void disconnectWithReason(String reason) {
        // Unlike leaveRoom, this closes on the caller's thread and fires no onLeft.
        markTerminal(reason);
        cancelTasks();
        closeConnection(); // Sockets are killed inside closeConnection method
    }

    private void markTerminal(String reason) {
        // Only the first call logs, and only with debug logging on. The reconnect flag is cleared
        // on every call, so a running sequence stops reporting.
        if (terminated.compareAndSet(false, true) && isDebugLogging()) {
            Logger.tagged(TAG).i("Terminal disconnect: %s", LogSanitizer.sanitize(reason));
        }
        reconnecting.set(false);
    }

    // Execute heart beat executor periodic sequence loop
    // Periodically executes heartbeat operations in background loop thread
    private void startHeartbeat() {
        // Requires the scheduler created by connectToSignalingServer. Without one, no heartbeat
        // runs and the silence check will eventually fire.
        if (terminated.get()) {
            Logger.tagged(TAG).i("Heartbeat task skipped after terminal disconnect.");
            return;
        }
        if (executor == null || executor.isShutdown()) {
            Logger.tagged(TAG).d("Cannot start heartbeat task because scheduler is unavailable");
            return;
        }

        try {
            // Fixed delay with no initial delay: with a 3000 ms interval the first heartbeat goes
            // out immediately, and each later one 3000 ms after the previous one finishes.
            heartbeatTask = executor.scheduleWithFixedDelay(() -> {
                // Check if interrupted before potentially blocking operations
                if (Thread.currentThread().isInterrupted()) {
                    Logger.tagged(TAG).d("Heartbeat task interrupted. Exiting...");
                    return;
                }
                sendHeartbeat();
            }, 0, heartbeatIntervalMs, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            // Not being able to heartbeat is treated like a broken link, unless the client has
            // already been terminated.
            Logger.tagged(TAG).w("Failed to schedule heartbeat task: %s", describeError(e));
            if (!terminated.get()) {
                triggerReconnect();
            }
        }
    }

    // Send the server SDP as an answer through the server SDP update command
    public void sendServerSdpUpdate(String serverSdp) {
        if (isDebugLogging()) {
            Logger.tagged(TAG).i("updateServerSdp() called with: sdp = [%s]", LogSanitizer.sanitize(serverSdp));
        }

        // Empty SDP is dropped with only a debug log.
        if (isNullOrEmpty(serverSdp)) {
            Logger.tagged(TAG).d("updateServerSdp skipped: SDP is empty");
            return;
        }
        Common.RTCSessionDescription sdp =
                buildSessionDescription(
                        Common.EVoiceService.SDP.SDP_ANSWER,
                        serverSdp,
                        configs.isAudioSdpCompressEnable()
                );
        // The answer is carried in the request's offer field and sent as Proto_SERVER_UPDATE_SDP.
        Signalingservice.UpdateSDPReq updateSDPReq =
                Signalingservice.UpdateSDPReq.newBuilder()
                        .setOffer(sdp)
                        .build();

        sendSignal(Signalingservice.ESignaling.Proto.Proto_SERVER_UPDATE_SDP, updateSDPReq.toByteString());
    }

    private boolean sendSignal(Signalingservice.ESignaling.Proto proto, ByteString dataByte) {
        // Returns true once the message has been queued, not once it is written. A null proto, a
        // terminated client or a state before READY returns false.
        if (proto == null) {
            Logger.tagged(TAG).w("Cannot send null proto");
            return false;
        }
        if (terminated.get()) {
            Logger.tagged(TAG).d("Cannot send message after terminal disconnect: %s", proto.name());
            return false;
        }
        if (!state.isReadyOrLater()) {
            String msg = "TCP connection is not established. Cannot send message:" + proto.name();
            Logger.tagged(TAG).w(msg);
            // A refusal before READY is reported as non-fatal (isFatal false).
            listener.onError(ErrorCode.TCP_MESSAGE_SEND_FAILED, msg, false);
            return false;
        }

        // The write runs on TaskRunner, off the caller's thread. Termination is checked again here
        // because the client may have closed while the task waited.
        TaskRunner.submit(() -> {
            if (terminated.get()) {
                return;
            }
            try {
                sendProtoMessage(proto, dataByte);
            } catch (Exception e) {
                if (terminated.get()) {
                    return;
                }
                String msg = e.getMessage() != null ? e.getMessage() : "Unknown error";
                Logger.tagged(TAG).w(
                        "Failed to send tcp message, proto = %s, error: %s",
                        proto.name(),
                        LogSanitizer.sanitize(msg)
                );
                // A failure of the write itself is reported as fatal (isFatal true), unlike the
                // non-fatal refusal above.
                listener.onError(ErrorCode.TCP_MESSAGE_SEND_FAILED, "Failed to send tcp message, proto = " + proto.name() + ", error: " + msg, true);
            }
        });
        return true;
    }

    // Session description compression helpers

    public static Common.RTCSessionDescription toUncompressedSdp(Common.RTCSessionDescription sdp) {
        String sdpValue = SdpCompressor.extractSdp(sdp);
        // A null input gives type SDP_OFFER, and a null extracted value becomes "". The result is
        // always marked as not compressed.
        return Common.RTCSessionDescription.newBuilder()
                .setType(sdp == null ? Common.EVoiceService.SDP.SDP_OFFER : sdp.getType())
                .setSdp(sdpValue == null ? "" : sdpValue)
                .setSdpIsCompressed(false)
                .build();
    }

    private static Signalingservice.JoinChannelResp normalizeJoinAnswer(Signalingservice.JoinChannelResp resp) {
        // Responses without an answer are returned unchanged. Otherwise only the answer is
        // replaced by its uncompressed form.
        if (resp == null || !resp.hasAnswer()) {
            return resp;
        }
        return resp.toBuilder()
                .setAnswer(toUncompressedSdp(resp.getAnswer()))
                .build();
    }

    private static Signalingservice.UpdateSDPReq normalizeUpdateOffer(Signalingservice.UpdateSDPReq req) {
        // Requests without an offer pass through unchanged.
        if (req == null || !req.hasOffer()) {
            return req;
        }
        return req.toBuilder()
                .setOffer(toUncompressedSdp(req.getOffer()))
                .build();
    }

    private static Signalingservice.UpdateSDPResp normalizeUpdateAnswer(Signalingservice.UpdateSDPResp resp) {
        // Responses without an answer pass through unchanged.
        if (resp == null || !resp.hasAnswer()) {
            return resp;
        }
        return resp.toBuilder()
                .setAnswer(toUncompressedSdp(resp.getAnswer()))
                .build();
    }

    public static Common.RTCSessionDescription buildSessionDescription(Common.EVoiceService.SDP sdpType, String sdp, boolean useCompression) {
        // Whether to compress is passed straight to SdpCompressor, which builds the whole
        // description.
        return SdpCompressor.compress(sdpType, sdp, useCompression);
    }
}
