/*
 * Runs the voice API end to end against local login, signaling and event servers, a fresh set per
 * test. Each Client wraps a VodkaVoice whose listener calls are recorded as text lines. Tests
 * join, drive members and feed captured PCM through JavaAudioDeviceModule.capture, then wait
 * through await for lines in a client's heard list or for state the servers record. Server
 * settings put before a join reach the client as net configs, and every client is made to leave
 * before the servers stop.
 */
package com.ixtefen.android.vodka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import app.audio.AecDelayCache;
import app.vodka.SignalingClient;

import com.google.gson.JsonObject;
import com.ixtefen.android.vodka.model.VodkaConfig;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.audio.JavaAudioDeviceModule;

import protohttp.Http;

import voice.SignalingServer;
import voice.VoiceServers;

/** The voice jobs V1-V12, driven through VodkaVoice as the game calls it, against the voice servers' stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class VodkaVoiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every Client adds itself here when built, so stopServers can make each one leave, even one
     * whose join failed.
     */
    private final List<Client> clients = new ArrayList<>();
    private VoiceServers servers;

    /** One game-side user of the API and every listener call it heard, e.g. "join SUCCESS ch", "flag true member:bob". */
    private final class Client {
        /**
         * Listener calls may arrive on other threads while await scans the list, so a
         * copy-on-write list keeps each scan consistent.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();
        final VodkaVoice voice;

        Client(String appSecret) {
            // Each listener turns its call into one line: join state and channel, code and
            // message, or flag and message. hears and the assertions match these lines as exact
            // strings.
            voice = new VodkaVoice(context, new VodkaConfig(servers.loginUrl(), "game", appSecret, 7, "sg", 2, 1),
                    (state, channel) -> heard.add("join " + state + " " + channel),
                    (code, message) -> heard.add("code " + code + " " + message),
                    (flag, message) -> heard.add("flag " + flag + " " + message));
            clients.add(this);
        }

        /**
         * Waits for either outcome, so a refused join also returns and its failure can be
         * asserted.
         */
        Client join(String accountId, boolean microphoneOn) {
            voice.joinChannel(accountId, "ch", microphoneOn, false);
            await(() -> heard.contains("join SUCCESS ch") || heard.contains("join FAILED ch"));
            return this;
        }

        void hears(String line) {
            await(() -> heard.contains(line));
        }
    }

    @Before
    public void startServers() throws Exception {
        servers = VoiceServers.start();
        // Settings put here reach clients as net configs; a 200 ms retry delay keeps reconnect
        // tests short.
        servers.settings.put("TCP_RETRY_DELAY_MS", "200");
    }

    @After
    public void stopServers() {
        // Clients leave first, so no session is left talking to servers that are gone.
        for (Client client : clients) client.voice.leaveChannel();
        servers.stop();
    }

    private static void await(BooleanSupplier condition) {
        // Polls for up to 15 seconds. Each round idles Robolectric's main looper so callbacks
        // posted there run, then sleeps 10 ms so background threads can progress.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static byte[] tone(int millis, int amplitude) {
        // 16 samples per millisecond at 16 kHz, two little-endian bytes each: 500 ms gives 8000
        // samples in 16000 bytes of a 440 Hz sine, and amplitude 0 gives silence.
        ByteBuffer pcm = ByteBuffer.allocate(16 * millis * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 16 * millis; i++) pcm.putShort((short) (amplitude * Math.sin(i * 2 * Math.PI * 440 / 16000)));
        return pcm.array();
    }

    private boolean logged(String tag, String text) {
        // Searches the log lines Robolectric captured for the tag, matching any line that contains
        // the text.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void v1_loginHandsOnTheSignalingAddressTokenAndNetConfigs() {
        servers.settings.put("LOG_LEVEL", "1");
        Client alice = new Client("game-secret").join("alice", false);
        // Alone in the channel with the microphone off, Alice hears only the two join states,
        // STARTED then SUCCESS, and no code or flag.
        assertEquals(List.of("join STARTED ch", "join SUCCESS ch"), alice.heard);
        assertTrue(logged("Vodka", "Vodka init net configs: VodkaNetConfigs{"));
        assertEquals("alice", servers.signaling.member("alice").accountId);
    }

    @Test
    public void loginRefusedOrUnreachableFailsTheJoinWithItsCode() {
        Client wrongSecret = new Client("guess").join("alice", false);
        // The login server refuses a wrong app secret with HTTP 401. This is reported as code 1
        // with the response status in the message, and the join then fails.
        assertTrue(wrongSecret.heard.toString(), wrongSecret.heard.contains("code 1 Request failed: 401 - Unauthorized"));
        assertTrue(wrongSecret.heard.contains("join FAILED ch"));
        // With the servers stopped the login cannot be reached, which is reported as code 2.
        servers.stop();
        Client unreachable = new Client("game-secret").join("alice", false);
        assertTrue(unreachable.heard.toString(), unreachable.heard.stream().anyMatch(line -> line.startsWith("code 2 ")));
    }

    @Test
    public void v2_afterTheServerDropsTheConnectionTheClientReconnectsAndJoinsAgain() {
        Client alice = new Client("game-secret").join("alice", false);
        // Dropping the connection must lead to a first reconnect attempt that succeeds and joins
        // Alice again. Metrics sent afterwards must arrive over the new connection.
        servers.signaling.dropConnections();
        alice.hears("code 0 reconnect attempt 1: success");
        assertTrue(servers.signaling.member("alice") != null);
        alice.voice.reportMetrics(1, 0, 0, 1);
        await(() -> servers.signaling.member("alice").metrics != null);
    }

    @Test
    public void v2_aServerThatNeverAnswersIsLeftAndRetriedAgain() throws Exception {
        VodkaNetConfigs configs = new VodkaNetConfigs();
        // A 300 ms TCP timeout and 100 ms retry delay make the silent server's timeout and the
        // retry come quickly.
        configs.updateData(Http.CSMajorLoginResp.newBuilder().putValues("TCP_TIMEOUT", "300").putValues("TCP_RETRY_DELAY_MS", "100").build());
        List<String> heard = new CopyOnWriteArrayList<>();
        // The proxy implements the listener by recording each method name and returning null,
        // which fits methods that return nothing.
        SignalingClient.SignalingListener listener = (SignalingClient.SignalingListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SignalingClient.SignalingListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName());
                    return null;
                });
        // Port 0 takes a free port. With a backlog of 50, connects complete though accept is never
        // called, so the client gets a connection that never answers.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            SignalingClient client = new SignalingClient("127.0.0.1", silent.getLocalPort(), "token", configs, listener, "ch", null);
            client.connectToSignalingServer();
            await(() -> heard.contains("onReconnectResult"));
            client.disconnectWithReason("test");
        }
        // The first listener call must be the reconnect trigger, ahead of any result.
        assertEquals("onReconnectTriggered", heard.get(0));
    }

    @Test
    public void v3_joinExchangesOfferAnswerAndCandidatesAndListsTheMembers() {
        Client alice = new Client("game-secret").join("alice", false);
        Client bob = new Client("game-secret").join("bob", false);
        assertTrue(bob.heard.contains("join SUCCESS ch"));
        // Bob learns of Alice as a member during his own join; Alice hears of Bob afterwards.
        assertTrue(bob.heard.contains("flag true member:alice"));
        alice.hears("flag true member:bob");
        // The server must receive at least one ICE candidate from Bob and record a
        // VodkaVoiceConnect event.
        await(() -> servers.signaling.member("bob").candidates > 0);
        await(() -> servers.events.stream().anyMatch(event -> event.get("eventType").getAsString().equals("VodkaVoiceConnect")));
    }

    @Test
    public void twoJoinsAtOnceSeeEachOther() {
        Client alice = new Client("game-secret");
        Client bob = new Client("game-secret");
        // Both joins start without waiting for each other, so each must still learn of the other
        // however the two race.
        alice.voice.joinChannel("alice", "ch", false, false);
        bob.voice.joinChannel("bob", "ch", false, false);
        alice.hears("flag true member:bob");
        bob.hears("flag true member:alice");
    }

    @Test
    public void compressedSdpJoinsAndAFullChannelRefuses() {
        // Compressed SDP is switched on for the join. Capacity is then cut to 1 while Alice is in
        // the channel, so Bob is refused with code 100 and his join fails.
        servers.settings.put("AUDIO_SDP_COMPRESS_ENABLE", "1");
        Client alice = new Client("game-secret").join("alice", false);
        assertTrue(alice.heard.contains("join SUCCESS ch"));
        servers.signaling.capacity = 1;
        Client bob = new Client("game-secret").join("bob", false);
        assertTrue(bob.heard.toString(), bob.heard.contains("code 100 Channel is full."));
        assertTrue(bob.heard.contains("join FAILED ch"));
    }

    @Test
    public void v4_theServersOfferIsAnsweredWithTheConfiguredOpusParameters() {
        new Client("game-secret").join("alice", false);
        new Client("game-secret").join("bob", false);
        // Bob's join makes the server send Alice an offer; her answer must carry the configured
        // Opus parameters on its fmtp line.
        await(() -> servers.signaling.member("alice").serverOfferAnswer != null);
        assertTrue(servers.signaling.member("alice").serverOfferAnswer.contains(
                "a=fmtp:111 minptime=10;ptime=20;maxplaybackrate=16000;maxaveragebitrate=32000;useinbandfec=1"));
    }

    @Test
    public void v5_memberControlsReachTheServerAndTheMembersNamed() {
        Client alice = new Client("game-secret").join("alice", false);
        Client bob = new Client("game-secret").join("bob", false);
        alice.hears("flag true member:bob");
        // Muting Bob returns true. Bob hears he was muted by Alice, and Alice hears her mute of
        // Bob confirmed.
        assertTrue(alice.voice.muteMembers(new String[]{"bob"}));
        bob.hears("flag true muted:alice");
        alice.hears("flag true mute:bob");
        alice.voice.reportMembers(new String[]{"bob"});
        bob.hears("flag true reported:alice");
        alice.voice.setMicrophone(true);
        alice.voice.setSpeakerMute(true);
        // false means only the named members are received, which the server shows as receiveAll
        // false with receivers holding Bob.
        alice.voice.setReceivers(new String[]{"bob"}, false);
        SignalingServer.Member server = servers.signaling.member("alice");
        // The three settings reach the server asynchronously, so their combined state is awaited
        // rather than checked at once.
        await(() -> server.microphoneOpen && server.speakerMute && !server.receiveAll);
        assertEquals(List.of("bob"), server.receivers);
    }

    @Test
    public void v6_speakingIsDetectedLocallyAndSyncedToTheOtherMembers() {
        Client alice = new Client("game-secret").join("alice", true);
        Client bob = new Client("game-secret").join("bob", false);
        alice.hears("flag true member:bob");
        // capture is static, so the tone reaches every client; 500 ms at amplitude 8000 starts
        // speaking. Only Alice, whose microphone is on, must be seen speaking, and Bob hears it
        // through signaling.
        JavaAudioDeviceModule.capture(tone(500, 8000));
        alice.hears("flag true speaking:alice");
        bob.hears("flag true speaking:alice");
        // One second of silence ends the speaking, and Bob hears the stop.
        JavaAudioDeviceModule.capture(tone(1000, 0));
        bob.hears("flag false speaking:alice");
        assertFalse(alice.heard.contains("flag true speaking:bob"));
    }

    @Test
    public void v6_withNoHangoverEachSpeakingStopStillReachesTheOthers() {
        // With no hangover each stop is sent at once. Twenty start and stop rounds must each
        // deliver exactly one more stop to Bob, so no stop is merged or lost.
        servers.settings.put("AUDIO_SIGNALING_SPEAKING_STATUS_HANGOVER_MS", "0");
        Client alice = new Client("game-secret").join("alice", true);
        Client bob = new Client("game-secret").join("bob", false);
        alice.hears("flag true member:bob");
        for (int stops = 1; stops <= 20; stops++) {
            JavaAudioDeviceModule.capture(tone(500, 8000));
            JavaAudioDeviceModule.capture(tone(1000, 0));
            // Copied into an effectively final local, because the lambda cannot capture the
            // changing loop variable.
            long expected = stops;
            await(() -> bob.heard.stream().filter("flag false speaking:alice"::equals).count() == expected);
        }
    }

    @Test
    public void v7_metricsGoOverSignalingAndEventsToLogEvent() {
        Client alice = new Client("game-secret").join("alice", false);
        // Only the delay of 40 is checked on the server; a delta of 0 compares it exactly.
        alice.voice.reportMetrics(40, 0.5f, 5, 30);
        await(() -> servers.signaling.member("alice").metrics != null);
        assertEquals(40, servers.signaling.member("alice").metrics.getDelay(), 0);
        // Auth, signaling login and join each send an event to the event server; their order is
        // not checked.
        for (String type : new String[]{"VodkaAuth", "VodkaSignalingLogin", "VodkaJoin"}) {
            await(() -> servers.events.stream().map(event -> event.get("eventType").getAsString()).anyMatch(type::equals));
        }
        JsonObject join = servers.events.stream().filter(event -> event.get("eventType").getAsString().equals("VodkaJoin")).findFirst().get();
        // The join event's payload is a JSON string that names the channel as openRoomId.
        assertTrue(join.get("payload").getAsString().contains("\"openRoomId\":\"ch\""));
    }

    @Test
    public void v8_leavingEndsTheSessionAndTheOthersHearOfIt() {
        Client alice = new Client("game-secret").join("alice", false);
        Client bob = new Client("game-secret").join("bob", false);
        // Alice hears her own leaving as left:ch, and Bob hears her membership end as flag false.
        alice.voice.leaveChannel();
        alice.hears("flag true left:ch");
        bob.hears("flag false member:alice");
    }

    @Test
    public void aSecondLoginOfTheAccountKicksTheFirst() {
        Client first = new Client("game-secret").join("alice", false);
        // A second client joining with the same account makes the server kick the first, which
        // hears code 300 and then leaves the channel.
        new Client("game-secret").join("alice", false);
        first.hears("code 300 Account multi login");
        first.hears("flag true left:ch");
    }

    @Test
    public void v9_aPluggedHeadsetTakesTheRouteAndTheGameHearsOfIt() {
        Client alice = new Client("game-secret").join("alice", true);
        AudioManager audio = context.getSystemService(AudioManager.class);
        // The headset is added as an available communication device and as an output device. The
        // client must pick it, report the route and set it as the communication device, then clear
        // that to null on leaving.
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        shadowOf(audio).addAvailableCommunicationDevice(headset, false);
        shadowOf(audio).addOutputDevice(headset, true);
        alice.hears("flag true route:wired_wired_headset");
        assertEquals(headset, audio.getCommunicationDevice());
        alice.voice.leaveChannel();
        alice.hears("flag true left:ch");
        assertEquals(null, audio.getCommunicationDevice());
    }

    @Test
    public void v10_thePipelineIsConfiguredAndDescribedWithTheRoutesCachedDelay() {
        // A delay of 42 is cached under the route key unknown_unknown before the join, and the
        // pipeline description must report it as the cached default delay.
        AecDelayCache.saveDelay(context, "unknown_unknown", 42);
        servers.settings.put("AUDIO_AEC_ALG", "AECM");
        new Client("game-secret").join("alice", false);
        // AECM is requested but reported as not natively supported, so the description names AEC3
        // as the effective fallback.
        assertTrue(logged("WebRTCEngine", "Status: requested=AECM, native_supported=OFF, effective_fallback=AEC3"));
        assertTrue(logged("WebRTCEngine", "delay.default_delay (cached): 42 blocks"));
    }

    @Test
    public void v11_theLastSecondsOfTheMicrophoneExportAsOggOpus() throws Exception {
        Client alice = new Client("game-secret").join("alice", true);
        // Before any capture there is nothing to export, so the first export reports flag false
        // with an empty path.
        alice.voice.exportRecording();
        alice.hears("flag false export:");
        // One second of tone at amplitude 3000 fills the recording. The second export writes it,
        // and its path follows the export: prefix.
        JavaAudioDeviceModule.capture(tone(1000, 3000));
        alice.voice.exportRecording();
        await(() -> alice.heard.stream().anyMatch(line -> line.startsWith("flag true export:")));
        String line = alice.heard.stream().filter(l -> l.startsWith("flag true export:")).findFirst().get();
        byte[] ogg = Files.readAllBytes(new File(line.substring("flag true export:".length())).toPath());
        ByteBuffer file = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
        // The file must start with the Ogg capture pattern. The first page's payload, after its
        // 27-byte header and one lacing byte, starts at offset 28 and must be OpusHead, with the
        // input sample rate 12 bytes in.
        assertArrayEquals("OggS".getBytes(), java.util.Arrays.copyOf(ogg, 4));
        assertEquals("OpusHead", new String(ogg, 28, 8));
        assertEquals(16000, file.getInt(28 + 12));
        int pages = 0;
        int last = 0;
        // Walks the pages: byte 26 holds the segment count, the header is 27 bytes plus that many
        // lacing values, and the lacing values sum to the payload size. last keeps the start of
        // the final page.
        for (int at = 0; at < ogg.length; pages++) {
            last = at;
            int segments = ogg[at + 26] & 0xff;
            int size = 27 + segments;
            for (int i = 0; i < segments; i++) size += ogg[at + 27 + i] & 0xff;
            at += size;
        }
        // Two header pages, OpusHead and OpusTags, plus 50 audio pages for the one second
        // captured.
        assertEquals(2 + 50, pages);
        int crc = 0;
        // Recomputes the Ogg page checksum over the first page, 47 bytes: a 27-byte header, one
        // lacing value and the 19-byte OpusHead packet. The checksum field, bytes 22 to 25, counts
        // as zero, and each byte enters the top of the register. The result is compared with the
        // little-endian value stored at offset 22.
        for (int i = 0; i < 47; i++) {
            crc ^= (i >= 22 && i < 26 ? 0 : ogg[i]) << 24;
            for (int bit = 0; bit < 8; bit++) crc = crc < 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
        }
        assertEquals(crc, file.getInt(22));
        // The final page's header type must be 4, the end-of-stream flag, and its granule position
        // 48000, one second on Opus's 48 kHz clock.
        assertEquals(4, ogg[last + 5]);
        assertEquals(48000, file.getLong(last + 6));
    }

    @Test
    public void v12_heapTrimmingFallsBackWithoutTheNativeLibrary() {
        // Heap trimming is switched on with params 1000. With no native library, the trim logs
        // that it has no usable backend and the engine reports none, yet leaving must still
        // complete.
        servers.settings.put("AUDIO_HEAP_TRIM_ENABLE", "1");
        servers.settings.put("AUDIO_HEAP_TRIM_PARAMS", "1000");
        Client alice = new Client("game-secret").join("alice", false);
        assertTrue(logged("AudioHeapTrim", "no usable native backend"));
        assertTrue(logged("WebRTCEngine", "Native purge backend: none"));
        alice.voice.leaveChannel();
        alice.hears("flag true left:ch");
    }
}
