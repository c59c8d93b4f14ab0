/*
 * Turns a flat map of server-sent strings into typed settings. updateData publishes a fresh copy
 * of a login response's map. Getters cache nothing and re-parse their key on every call, so a
 * later update changes what the next call returns. Every read goes through s, which trims and
 * treats blank as missing, then through one small parser per type, and none of these parsers
 * throws on bad text. The static name and format helpers only label numbers for logs and read no
 * state.
 */
package com.ixtefen.android.vodka.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import protohttp.Http;

/**
 * The net configs the login server hands out in {@code CSMajorLoginResp.values}: one string a key. Each getter reads
 * its key and falls back to its default while the key is missing or unreadable. Keys holding several values join them
 * with '#', in the order the diagnostics name (e.g. AUDIO_RTP_HEADER_EXTENSIONS = audioLevel#absSendTime#transportCc).
 */
public class VodkaNetConfigs {
    /**
     * getAudioAecAlg picks one of these by name after upper-casing the text, so 'aecm' selects
     * AECM; an unknown name gives AEC3.
     */
    public enum AudioAecAlg { AEC3, AEC3_NEW, AECM, SPEEXDSP, HARDWARE, NONE }

    /**
     * Chosen by AUDIO_NS_ALG through e, with WEBRTC for a missing or unknown name.
     */
    public enum AudioNsAlg { WEBRTC, HARDWARE, RNNOISE, WEBRTC_RNNOISE, SPEEXDSP, NONE }

    /**
     * Chosen by AUDIO_AGC_ALG, with AGC2 for a missing or unknown name.
     */
    public enum AudioAgcAlg { AGC1, AGC2, SPEEXDSP, NONE }

    /** WebRTC VAD aggressiveness, 0..3. */
    public enum AudioVadMode {
        /**
         * getValue is the ordinal, so the order of these constants is the number handed out;
         * reordering them changes what 0..3 mean.
         */
        NORMAL, LOW_BITRATE, AGGRESSIVE, VERY_AGGRESSIVE;

        public int getValue() {
            return ordinal();
        }
    }

    /** WebRTC noise suppression level, 0..3. */
    public enum NoiseSuppressionLevel {
        /**
         * Same ordinal rule as AudioVadMode: reordering changes the value each level reports.
         */
        LOW, MODERATE, HIGH, VERY_HIGH;

        public int getValue() {
            return ordinal();
        }
    }

    /**
     * Replaced as a whole and never mutated. Being volatile, a new map becomes visible to other
     * threads, and each getter reads the reference once, so one lookup sees a single snapshot. It
     * starts empty, so every getter gives its default before updateData runs.
     */
    private volatile Map<String, String> values = Collections.emptyMap();

    /** Takes the values of a login response, replacing the previous ones. */
    public void updateData(Http.CSMajorLoginResp resp) {
        // Copies into a new HashMap before publishing. A null resp throws here and leaves the old
        // values in place.
        values = new HashMap<>(resp.getValuesMap());
    }

    @Override
    public String toString() {
        // Prints every key and value in HashMap order, for example VodkaNetConfigs{LOG_LEVEL=1};
        // that order is not stable across updates.
        return "VodkaNetConfigs" + values;
    }

    private String s(String key, String def) {
        String value = values.get(key);
        // Blank counts as missing: null, '' or '  ' give def, and a present value is trimmed, so '
        // 5 ' reads as '5'. def may be null, which i and opt rely on to detect absence.
        return value == null || value.trim().isEmpty() ? def : value.trim();
    }

    private String part(String key, int index, String def) {
        // A missing key becomes '', which splits into one blank field. String.split drops trailing
        // empty fields, so '3#' has one field and index 1 falls to def.
        String[] parts = s(key, "").split("#");
        // Blank middle fields also fall to def: for '#5', index 0 gives def and index 1 gives '5'.
        return index < parts.length && !parts[index].trim().isEmpty() ? parts[index].trim() : def;
    }

    private static int toInt(String value, int def) {
        try {
            // parseInt rejects null, decimals, hex and out-of-range text, for example '12.5' or
            // '0x10', and the catch turns each into def.
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            return def;
        }
    }

    private int i(String key, int def) {
        // Passes null for a missing key, so parseInt fails and def comes back.
        return toInt(s(key, null), def);
    }

    private Integer opt(String key) {
        String value = s(key, null);
        // A missing key gives null, so the caller can leave the setting unset. Present but
        // unparsable text gives 0 rather than null, so 'abc' reads as 0.
        return value == null ? null : toInt(value, 0);
    }

    private float f(String key, float def) {
        try {
            // For a missing key the default is parsed back from String.valueOf(def).
            // Float.parseFloat also accepts forms such as '1e3' and '-45'.
            return Float.parseFloat(s(key, String.valueOf(def)));
        } catch (RuntimeException e) {
            return def;
        }
    }

    private boolean b(String key, boolean def) {
        String value = s(key, String.valueOf(def));
        // Only '1', or 'true' in any case, counts as true. Any other present text, such as 'yes'
        // or 'on', gives false even where def is true. A missing key yields String.valueOf(def),
        // which matches only when def is true.
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    private boolean bit(String key, int index, boolean def) {
        // Each '#' field is a flag in which only '1' is true: with '1#0#1', indexes 0 and 2 are
        // true and 1 is false. A missing or blank field takes def.
        return part(key, index, def ? "1" : "0").equals("1");
    }

    private <E extends Enum<E>> E e(Class<E> type, String key, E def) {
        try {
            // An unknown name throws IllegalArgumentException and def comes back. A missing key
            // looks up def.name(), which yields def itself.
            return Enum.valueOf(type, s(key, def.name()).toUpperCase());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private List<String> list(String key) {
        String value = s(key, "");
        // Entries keep their inner spaces and empty middle fields, so 'a##b' gives three entries.
        // The list comes from Arrays.asList, so it is fixed-size and adding or removing throws.
        return value.isEmpty() ? Collections.emptyList() : Arrays.asList(value.split("#"));
    }

    private Map<String, String> params(String key) {
        // LinkedHashMap keeps the keys in their configured order.
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : s(key, "").split("#")) {
            int eq = pair.indexOf('=');
            // Splits at the first '=', so 'a=b=c' maps a to 'b=c'. Pairs with no '=' or starting
            // with '=' are skipped. A repeated key keeps its first position but takes the last
            // value.
            if (eq > 0) map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        return map;
    }

    private static String name(String[] names, int value) {
        // Labels by index with the number appended: value 1 over {BALANCED, MAXBUNDLE, MAXCOMPAT}
        // gives 'MAXBUNDLE(1)', while -1 or 3 gives 'UNKNOWN(-1)' or 'UNKNOWN(3)'.
        return (value >= 0 && value < names.length ? names[value] : "UNKNOWN") + "(" + value + ")";
    }

    // ---- client, signaling and reports ----
    public int getLogLevel() { return i("LOG_LEVEL", VodkaLogLevel.Info.getValue()); }
    public boolean isEventReportEnable() { return b("EVENT_REPORT_ENABLE", false); }
    /**
     * The address text is split on '#', so 'a#b' gives two entries; a missing key gives an empty
     * list.
     */
    public List<String> getEventReportAddresses() { return list("EVENT_REPORT_ADDRESS"); }
    public boolean isReportEnable() { return b("REPORT_ENABLE", false); }
    public List<String> getReportAddresses() { return list("REPORT_ADDRESS"); }
    /**
     * Whole milliseconds only: '1.5' is not an int and falls back to 1000.
     */
    public int getTcpRetryDelayMs() { return i("TCP_RETRY_DELAY_MS", 1000); }
    public int getTcpMaxRetryDelayMs() { return i("TCP_MAX_RETRY_DELAY_MS", 10000); }
    public int getTcpTimeout() { return i("TCP_TIMEOUT", 5000); }
    public int getTcpHeartbeatInternal() { return i("TCP_HEARTBEAT_INTERNAL", 3000); }
    public int getTcpRetries() { return i("TCP_RETRIES", 3); }
    public int getStatsSkipMemberThreshold() { return i("STATS_SKIP_MEMBER_THRESHOLD", 20); }
    public boolean isRtpPacketLogEnable() { return b("RTP_PACKET_LOG_ENABLE", false); }
    public boolean isThreadWatchdogEnable() { return b("THREAD_WATCHDOG_ENABLE", false); }
    /**
     * THREAD_WATCHDOG_PARAMS holds heartbeat#stall#reDump in ms, and each field falls back on its
     * own, so '500##60000' gives 500, 5000 and 60000.
     */
    public int getThreadWatchdogHeartbeatMs() { return toInt(part("THREAD_WATCHDOG_PARAMS", 0, ""), 1000); }
    public int getThreadWatchdogStallThresholdMs() { return toInt(part("THREAD_WATCHDOG_PARAMS", 1, ""), 5000); }
    public int getThreadWatchdogReDumpIntervalMs() { return toInt(part("THREAD_WATCHDOG_PARAMS", 2, ""), 30000); }

    // ---- SDP, codec and RTP ----
    public boolean isAudioSdpCompressEnable() { return b("AUDIO_SDP_COMPRESS_ENABLE", false); }
    /**
     * Returns the raw text; the next two getters parse its fields as initial#max, each defaulting
     * to 3.
     */
    public String getAudioRemoteSpeakingCountInfo() { return s("AUDIO_REMOTE_SPEAKING_COUNT_INFO", "3#3"); }
    public int getAudioInitialRemoteSpeakingCount() { return toInt(part("AUDIO_REMOTE_SPEAKING_COUNT_INFO", 0, ""), 3); }
    public int getAudioMaxRemoteSpeakingCount() { return toInt(part("AUDIO_REMOTE_SPEAKING_COUNT_INFO", 1, ""), 3); }
    public int getAudioOpusSampleRate() { return i("AUDIO_OPUS_SAMPLE_RATE", 16000); }
    public int getAudioOpusOutputSampleRate() { return i("AUDIO_OPUS_OUTPUT_SAMPLE_RATE", 48000); }
    public int getAudioOpusComplexity() { return i("AUDIO_OPUS_COMPLEXITY", 5); }
    /**
     * The default 3001 is the number formatAudioOpusSignalType labels VOICE.
     */
    public int getAudioOpusSignalType() { return i("AUDIO_OPUS_SIGNAL_TYPE", 3001); }
    public boolean isAudioOpusExternalVadDtxEnable() { return b("AUDIO_OPUS_EXTERNAL_VAD_DTX_ENABLE", false); }
    public int getAudioOpusMaxPlaybackRate() { return i("AUDIO_OPUS_MAX_PLAYBACK_RATE", 16000); }
    public int getAudioOpusMaxAverageBitRate() { return i("AUDIO_OPUS_MAX_AVERAGE_BIT_RATE", 32000); }
    /**
     * An int read rather than a b read, so 'true' is not a number and falls back to 1, while '0'
     * is taken as 0.
     */
    public int getAudioOpusUseInbandFec() { return i("AUDIO_OPUS_USE_INBAND_FEC", 1); }
    public int getAudioOpusUseDtx() { return i("AUDIO_OPUS_USE_DTX", 0); }
    public int getAudioOpusSpropStereo() { return i("AUDIO_OPUS_SPROP_STEREO", 0); }
    public int getAudioOpusStereo() { return i("AUDIO_OPUS_STEREO", 0); }
    public int getAudioBitRate() { return i("AUDIO_BIT_RATE", 32000); }
    public int getAudioChannelCount() { return i("AUDIO_CHANNEL_COUNT", 1); }
    public int getAudioFrameSizeMs() { return i("AUDIO_FRAME_SIZE_MS", 20); }
    public int getAudioPayloadType() { return i("AUDIO_PAYLOAD_TYPE", 111); }
    public int getAudioPtime() { return i("AUDIO_PTIME", 20); }
    /**
     * Raw text in audioLevel#absSendTime#transportCc order; the default '1#0#1' matches the
     * defaults of the three bit getters below.
     */
    public String getAudioRtpHeaderExtensions() { return s("AUDIO_RTP_HEADER_EXTENSIONS", "1#0#1"); }
    public boolean isAudioRtpExtensionAudioLevelEnabled() { return bit("AUDIO_RTP_HEADER_EXTENSIONS", 0, true); }
    public boolean isAudioRtpExtensionAbsSendTimeEnabled() { return bit("AUDIO_RTP_HEADER_EXTENSIONS", 1, false); }
    public boolean isAudioRtpExtensionTransportCcEnabled() { return bit("AUDIO_RTP_HEADER_EXTENSIONS", 2, true); }
    public int getAudioDataChannelPingIntervalMs() { return i("AUDIO_DATA_CHANNEL_PING_INTERVAL_MS", 5000); }
    public int getAudioJitterBufferPostponeDecodeLevel() { return i("AUDIO_JITTER_BUFFER_POSTPONE_DECODE_LEVEL", 0); }
    public boolean isAudioJitterBufferFastAccelerate() { return b("AUDIO_JITTER_BUFFER_FAST_ACCELERATE", false); }
    public int getAudioJitterBufferMaxPackets() { return i("AUDIO_JITTER_BUFFER_MAX_PACKETS", 200); }
    public int getAudioJitterBufferMinDelayMs() { return i("AUDIO_JITTER_BUFFER_MIN_DELAY_MS", 0); }
    public int getAudioJitterBufferMaxDelayMs() { return i("AUDIO_JITTER_BUFFER_MAX_DELAY_MS", 2000); }
    public boolean isAudioDynamicFecEnabled() { return b("AUDIO_DYNAMIC_FEC_ENABLE", false); }
    /**
     * Whole-number percents only; '2.5' falls back to the default.
     */
    public int getAudioDynamicFecLossOnPercent() { return i("AUDIO_DYNAMIC_FEC_LOSS_ON_PERCENT", 5); }
    public int getAudioDynamicFecLossOffPercent() { return i("AUDIO_DYNAMIC_FEC_LOSS_OFF_PERCENT", 2); }
    public int getAudioDynamicFecRttThresholdMs() { return i("AUDIO_DYNAMIC_FEC_RTT_THRESHOLD_MS", 0); }
    public boolean isAudioUplinkLossSimEnabled() { return b("AUDIO_UPLINK_LOSS_SIM_ENABLE", false); }
    public int getAudioUplinkLossSimLossPercent() { return i("AUDIO_UPLINK_LOSS_SIM_LOSS_PERCENT", 0); }
    public int getAudioUplinkLossSimBurstLength() { return i("AUDIO_UPLINK_LOSS_SIM_BURST_LENGTH", 1); }
    /**
     * Raw text with '' as its default; nothing here parses it.
     */
    public String getAudioDtlsParams() { return s("AUDIO_DTLS_PARAM", ""); }

    // ---- ICE ----
    public int getAudioIceConnectionReceivingTimeoutMs() { return i("AUDIO_ICE_CONNECTION_RECEIVING_TIMEOUT_MS", 5000); }
    /**
     * These ICE getters return null when the key is unset and 0 for unparsable text.
     */
    public Integer getAudioIceUnwritableTimeoutMs() { return opt("AUDIO_ICE_UNWRITABLE_TIMEOUT_MS"); }
    public Integer getAudioIceUnwritableMinChecks() { return opt("AUDIO_ICE_UNWRITABLE_MIN_CHECKS"); }
    public Integer getAudioIceCheckMinIntervalMs() { return opt("AUDIO_ICE_CHECK_MIN_INTERVAL_MS"); }
    public Integer getAudioIceStunCandidateKeepaliveIntervalMs() { return opt("AUDIO_ICE_STUN_CANDIDATE_KEEPALIVE_INTERVAL_MS"); }
    public Integer getAudioIceStableWritableConnectionPingIntervalMs() { return opt("AUDIO_ICE_STABLE_WRITABLE_CONNECTION_PING_INTERVAL_MS"); }
    public int getAudioIceBundlePolicy() { return i("AUDIO_ICE_BUNDLE_POLICY", 1); }
    /**
     * Labels the parsed number, so the default 1 reads as 'MAXBUNDLE(1)'.
     */
    public String getAudioIceBundlePolicyName() { return name(new String[]{"BALANCED", "MAXBUNDLE", "MAXCOMPAT"}, getAudioIceBundlePolicy()); }
    public int getAudioIceCandidateNetworkPolicy() { return i("AUDIO_ICE_CANDIDATE_NETWORK_POLICY", 0); }
    public String getAudioIceCandidateNetworkPolicyName() { return name(new String[]{"ALL", "LOW_COST"}, getAudioIceCandidateNetworkPolicy()); }
    public int getAudioIceContinualGatheringPolicy() { return i("AUDIO_ICE_CONTINUAL_GATHERING_POLICY", 1); }
    /**
     * The default 1 labels as 'GATHER_CONTINUALLY(1)'.
     */
    public String getAudioIceContinualGatheringPolicyName() { return name(new String[]{"GATHER_ONCE", "GATHER_CONTINUALLY"}, getAudioIceContinualGatheringPolicy()); }
    public int getAudioIceDisconnectedGracePeriodMs() { return i("AUDIO_ICE_DISCONNECTED_GRACE_PERIOD_MS", 3000); }
    public int getAudioIceRestartRecoveryTimeoutMs() { return i("AUDIO_ICE_RESTART_RECOVERY_TIMEOUT_MS", 10000); }
    public int getAudioIceRestartFailureRetryDelayMs() { return i("AUDIO_ICE_RESTART_FAILURE_RETRY_DELAY_MS", 2000); }
    public int getAudioIceMaxRestartAttempts() { return i("AUDIO_ICE_MAX_RESTART_ATTEMPTS", 3); }

    // ---- capture processing ----
    public AudioAecAlg getAudioAecAlg() { return e(AudioAecAlg.class, "AUDIO_AEC_ALG", AudioAecAlg.AEC3); }
    public AudioNsAlg getAudioNsAlg() { return e(AudioNsAlg.class, "AUDIO_NS_ALG", AudioNsAlg.WEBRTC); }
    public AudioAgcAlg getAudioAgcAlg() { return e(AudioAgcAlg.class, "AUDIO_AGC_ALG", AudioAgcAlg.AGC2); }
    /**
     * Read as key=value#key=value pairs, the form VodkaAEC3Config uses; a missing key gives an
     * empty map.
     */
    public Map<String, String> getAudioGoogAEC3Params() { return params("AUDIO_GOOG_AEC3_PARAMS"); }
    public Map<String, String> getAudioGoogAEC3NewParams() { return params("AUDIO_GOOG_AEC3_NEW_PARAMS"); }
    public int getAudioAec3AppendDelayMs() { return i("AUDIO_AEC3_APPEND_DELAY_MS", 0); }
    public boolean isAudioAec3LocalDelayCacheEnable() { return b("AUDIO_AEC3_LOCAL_DELAY_CACHE_ENABLE", true); }
    public int getAudioAecmEchoMode() { return i("AUDIO_AECM_ECHO_MODE", 3); }
    public int getAudioAecmDelayBlocks() { return i("AUDIO_AECM_DELAY_BLOCKS", 0); }
    /**
     * Clamped to 0..3 before indexing values(), so 7 gives VERY_HIGH, -2 gives LOW, and unparsable
     * text gives the default 1, MODERATE.
     */
    public NoiseSuppressionLevel getAudioGoogNoiseSuppressionLevel() { return NoiseSuppressionLevel.values()[Math.max(0, Math.min(3, i("AUDIO_GOOG_NOISE_SUPPRESSION_LEVEL", 1)))]; }
    public boolean isAudioGoogHighpassFilter() { return b("AUDIO_GOOG_HIGHPASS_FILTER", true); }
    public boolean isAudioGoogCaptureLowPassFilter() { return b("AUDIO_GOOG_CAPTURE_LOW_PASS_FILTER", false); }
    public int getAudioGoogCaptureLowPassFilterHz() { return i("AUDIO_GOOG_CAPTURE_LOW_PASS_FILTER_HZ", 7000); }
    public boolean isAudioGoogHowlingSuppression() { return b("AUDIO_GOOG_HOWLING_SUPPRESSION", false); }
    public int getAudioGoogHowlingShiftHz() { return i("AUDIO_GOOG_HOWLING_SHIFT_HZ", 5); }
    /**
     * Float reads keep fractions, so '12.5' is 12.5 here, where an int getter would fall back to
     * its default.
     */
    public float getAudioGoogHowlingThreshold() { return f("AUDIO_GOOG_HOWLING_THRESHOLD", 10f); }
    public float getAudioGoogHowlingDampingGain() { return f("AUDIO_GOOG_HOWLING_DAMPING_GAIN", 0.5f); }
    public int getAudioGoogHowlingFramesTrigger() { return i("AUDIO_GOOG_HOWLING_FRAMES_TRIGGER", 10); }
    public int getAudioGoogHowlingDampingFrames() { return i("AUDIO_GOOG_HOWLING_DAMPING_FRAMES", 50); }
    public float getAudioGoogHowlingMakeupGain() { return f("AUDIO_GOOG_HOWLING_MAKEUP_GAIN", 1f); }
    public int getAudioGoogHowlingCutoffHz() { return i("AUDIO_GOOG_HOWLING_CUTOFF_HZ", 500); }
    public boolean isAudioGoogRnnNoiseSuppressionVadGateEnabled() { return b("AUDIO_GOOG_RNN_NOISE_SUPPRESSION_VAD_GATE_ENABLE", false); }
    public float getAudioGoogRnnNoiseSuppressionVadThreshold() { return f("AUDIO_GOOG_RNN_NOISE_SUPPRESSION_VAD_THRESHOLD", 0.5f); }
    public float getAudioGoogRnnNoiseSuppressionAttenuationGain() { return f("AUDIO_GOOG_RNN_NOISE_SUPPRESSION_ATTENUATION_GAIN", 0.1f); }
    public int getAudioGoogRnnNoiseSuppressionGraceMs() { return i("AUDIO_GOOG_RNN_NOISE_SUPPRESSION_GRACE_MS", 200); }
    public boolean isAudioGoogTransientSuppression() { return b("AUDIO_GOOG_TRANSIENT_SUPPRESSION", false); }
    public float getAudioGoogTransientSuppressionAttenuationGain() { return f("AUDIO_GOOG_TRANSIENT_SUPPRESSION_ATTENUATION_GAIN", 0.3f); }
    public float getAudioGoogTransientSuppressionSpikeRatio() { return f("AUDIO_GOOG_TRANSIENT_SUPPRESSION_SPIKE_RATIO", 4f); }
    public int getAudioGoogTransientSuppressionHoldFrames() { return i("AUDIO_GOOG_TRANSIENT_SUPPRESSION_HOLD_FRAMES", 5); }
    public boolean isAudioGoogMicTouchDetector() { return b("AUDIO_GOOG_MIC_TOUCH_DETECTOR", false); }
    public float getAudioGoogMicTouchDetectorDuckGain() { return f("AUDIO_GOOG_MIC_TOUCH_DETECTOR_DUCK_GAIN", 0.2f); }
    public int getAudioGoogMicTouchDetectorHoldMs() { return i("AUDIO_GOOG_MIC_TOUCH_DETECTOR_HOLD_MS", 100); }
    public int getAudioGoogMicTouchDetectorReleaseMs() { return i("AUDIO_GOOG_MIC_TOUCH_DETECTOR_RELEASE_MS", 50); }
    public float getAudioGoogMicTouchDetectorRmsThreshold() { return f("AUDIO_GOOG_MIC_TOUCH_DETECTOR_RMS_THRESHOLD", 0.3f); }
    public float getAudioGoogMicTouchDetectorZcrThreshold() { return f("AUDIO_GOOG_MIC_TOUCH_DETECTOR_ZCR_THRESHOLD", 0.1f); }
    public float getAudioGoogMicTouchDetectorHfRatioThreshold() { return f("AUDIO_GOOG_MIC_TOUCH_DETECTOR_HF_RATIO_THRESHOLD", 0.5f); }
    public int getAudioGoogMicTouchDetectorDuckCutoffHz() { return i("AUDIO_GOOG_MIC_TOUCH_DETECTOR_DUCK_CUTOFF_HZ", 2000); }
    public int getAudioGoogMicTouchDetectorSustainMs() { return i("AUDIO_GOOG_MIC_TOUCH_DETECTOR_SUSTAIN_MS", 30); }
    public float getAudioGoogMicTouchDetectorPeriodicityThreshold() { return f("AUDIO_GOOG_MIC_TOUCH_DETECTOR_PERIODICITY_THRESHOLD", 0.6f); }
    /**
     * Defaults to true, yet any present text other than '1' or 'true' turns it off.
     */
    public boolean isAudioGoogAutoGainControl2AdaptiveDigitalEnabled() { return b("AUDIO_GOOG_AGC2_ADAPTIVE_DIGITAL_ENABLE", true); }
    public boolean isAudioGoogAutoGainControl2InputVolumeControllerEnabled() { return b("AUDIO_GOOG_AGC2_INPUT_VOLUME_CONTROLLER_ENABLE", false); }
    public float getAudioGoogAutoGainControl2HeadroomDb() { return f("AUDIO_GOOG_AGC2_HEADROOM_DB", 5f); }
    public float getAudioGoogAutoGainControl2MaxGainDb() { return f("AUDIO_GOOG_AGC2_MAX_GAIN_DB", 30f); }
    public float getAudioGoogAutoGainControl2InitialGainDb() { return f("AUDIO_GOOG_AGC2_INITIAL_GAIN_DB", 8f); }
    public float getAudioGoogAutoGainControl2MaxGainChangeDbPerSec() { return f("AUDIO_GOOG_AGC2_MAX_GAIN_CHANGE_DB_PER_SEC", 3f); }
    public float getAudioGoogAutoGainControl2MaxOutputNoiseLevelDbfs() { return f("AUDIO_GOOG_AGC2_MAX_OUTPUT_NOISE_LEVEL_DBFS", -50f); }
    public boolean isAudioGoogCaptureLevelAdjustment() { return b("AUDIO_GOOG_CAPTURE_LEVEL_ADJUSTMENT", false); }
    public float getAudioGoogCaptureLevelAdjustmentPreGainFactor() { return f("AUDIO_GOOG_CAPTURE_LEVEL_ADJUSTMENT_PRE_GAIN_FACTOR", 1f); }
    public float getAudioGoogCaptureLevelAdjustmentPostGainFactor() { return f("AUDIO_GOOG_CAPTURE_LEVEL_ADJUSTMENT_POST_GAIN_FACTOR", 1f); }
    public boolean isAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationEnabled() { return b("AUDIO_GOOG_CAPTURE_LEVEL_ADJUSTMENT_AMGE_ENABLE", false); }
    public int getAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationInitialLevel() { return i("AUDIO_GOOG_CAPTURE_LEVEL_ADJUSTMENT_AMGE_INITIAL_LEVEL", 255); }
    public boolean isAudioGoogSpeexDspAecEnabled() { return b("AUDIO_GOOG_SPEEXDSP_AEC_ENABLE", false); }
    public boolean isAudioGoogSpeexDspNsEnabled() { return b("AUDIO_GOOG_SPEEXDSP_NS_ENABLE", false); }
    public boolean isAudioGoogSpeexDspAgcEnabled() { return b("AUDIO_GOOG_SPEEXDSP_AGC_ENABLE", false); }
    public int getAudioGoogSpeexDspNsSuppressDb() { return i("AUDIO_GOOG_SPEEXDSP_NS_SUPPRESS_DB", -15); }
    public int getAudioGoogSpeexDspAgcLevel() { return i("AUDIO_GOOG_SPEEXDSP_AGC_LEVEL", 8000); }
    public int getAudioGoogSpeexDspAgcMaxGainDb() { return i("AUDIO_GOOG_SPEEXDSP_AGC_MAX_GAIN_DB", 30); }
    public int getAudioGoogSpeexDspEchoFilterMs() { return i("AUDIO_GOOG_SPEEXDSP_ECHO_FILTER_MS", 200); }
    public int getAudioFixedGain() { return i("AUDIO_FIXED_GAIN", 100); }
    public int getAudioFixedGainCeiling() { return i("AUDIO_FIXED_GAIN_CEILING", 0); }
    public boolean isAudioEncoderQueueDropEnable() { return b("AUDIO_ENCODER_QUEUE_DROP_ENABLE", false); }
    /**
     * Reads AUDIO_ENCODER_QUEUE_DROP_PARAMS whole as one int, not field by field through part, so
     * '150' gives 150.
     */
    public int getAudioEncoderQueueDropMaxLatencyMs() { return i("AUDIO_ENCODER_QUEUE_DROP_PARAMS", 200); }
    public int getAudioInitialCaptureMuteMs() { return i("AUDIO_INITIAL_CAPTURE_MUTE_MS", 0); }
    public boolean isAudioPcmDumpEnable() { return b("AUDIO_PCM_DUMP_ENABLE", false); }
    public int getAudioBufferDuration() { return i("AUDIO_RECORDING_DURATION", 10000); }

    // ---- speaking detection ----
    public AudioVadMode getAudioVadMode() { return AudioVadMode.values()[Math.max(0, Math.min(3, toInt(part("AUDIO_BUILTIN_VAD_PARAMS", 0, ""), 2)))]; }
    /**
     * AUDIO_BUILTIN_VAD_PARAMS holds mode#frameMs#speech#silence. The mode, read by
     * getAudioVadMode, is clamped to 0..3 with default 2 (AGGRESSIVE); the other three fields
     * default to 10, 30 and 60.
     */
    public int getAudioVadFrameMs() { return toInt(part("AUDIO_BUILTIN_VAD_PARAMS", 1, ""), 10); }
    public int getAudioVadSpeechThreshold() { return toInt(part("AUDIO_BUILTIN_VAD_PARAMS", 2, ""), 30); }
    public int getAudioVadSilenceThreshold() { return toInt(part("AUDIO_BUILTIN_VAD_PARAMS", 3, ""), 60); }
    /**
     * AUDIO_SPEAKING_VAD_PARAMS holds speech#silence, defaulting to 30 and 60.
     */
    public int getAudioSignalingVadSpeechThreshold() { return toInt(part("AUDIO_SPEAKING_VAD_PARAMS", 0, ""), 30); }
    public int getAudioSignalingVadSilenceThreshold() { return toInt(part("AUDIO_SPEAKING_VAD_PARAMS", 1, ""), 60); }
    public int getAudioSignalingSpeakingStatusHangoverMs() { return i("AUDIO_SIGNALING_SPEAKING_STATUS_HANGOVER_MS", 500); }

    // ---- audio device and native ----
    public int getAudioOpenSLESMode() { return i("AUDIO_OPENSLES_MODE", 0); }
    public int getAudioOpenSLESPerformanceMode() { return i("AUDIO_OPENSLES_PERFORMANCE_MODE", 0); }
    public boolean isAudioDevicePeriodicStatsEnable() { return b("AUDIO_DEVICE_PERIODIC_STATS_ENABLE", false); }
    public boolean isAudioTrackAttributeCacheEnable() { return b("AUDIO_TRACK_ATTRIBUTE_CACHE_ENABLE", false); }
    public boolean isAudioHeapTrimEnable() { return b("AUDIO_HEAP_TRIM_ENABLE", false); }
    /**
     * AUDIO_HEAP_TRIM_PARAMS is also read whole as one int, default 0.
     */
    public int getAudioHeapTrimIntervalMs() { return i("AUDIO_HEAP_TRIM_PARAMS", 0); }
    public int getAudioWebRtcLogSeverity() { return i("AUDIO_WEBRTC_LOG_SEVERITY", 2); }

    public static String formatAudioOpusSignalType(int type) {
        // Only 3001 and 3002 have names; every other number, including 0 or a negative, reads as
        // AUTO without the number.
        return type == 3001 ? "VOICE" : type == 3002 ? "MUSIC" : "AUTO";
    }

    public static String formatAudioOpenSLESPerformanceMode(int mode) {
        // The mode is the index, so 1 gives 'LATENCY(1)' and 4 gives 'UNKNOWN(4)'.
        return name(new String[]{"NONE", "LATENCY", "LATENCY_EFFECTS", "POWER_SAVING"}, mode);
    }

    public static String formatAudioRecordSource(int source) {
        // Indexes from 0, so 7 gives 'VOICE_COMMUNICATION(7)'.
        return name(new String[]{"DEFAULT", "MIC", "VOICE_UPLINK", "VOICE_DOWNLINK", "VOICE_CALL", "CAMCORDER",
                "VOICE_RECOGNITION", "VOICE_COMMUNICATION", "REMOTE_SUBMIX", "UNPROCESSED", "VOICE_PERFORMANCE"}, source);
    }

    public static String formatWebRtcLogSeverity(int severity) {
        // getAudioWebRtcLogSeverity's default 2 gives 'WARNING(2)'; 5 or more gives 'UNKNOWN(n)'.
        return name(new String[]{"VERBOSE", "INFO", "WARNING", "ERROR", "NONE"}, severity);
    }
}
