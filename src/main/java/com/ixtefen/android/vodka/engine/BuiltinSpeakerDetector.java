/*
 * Drives the audio device module's native speaker detector with two detectors over the same audio.
 * One sends start and stop events straight to the listener. The other, for signaling, sends them
 * through a SpeakingDebouncer, which delays the stop by a hangover. The constructor only validates
 * the audio parameters into supported. Nothing is registered until applyConfigs stores the scaled
 * thresholds and enables the detector. stop disables it once, and after that no event reaches the
 * listener and applyConfigs no longer enables anything.
 */
package com.ixtefen.android.vodka.engine;

import util.TaskRunner;

import logging.Logger;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Encapsulates voice detection logic using WebRTC's built-in speaker detector
 */
public class BuiltinSpeakerDetector {

    private final JavaAudioDeviceModule audioDeviceModule;
    private final int sampleRate;
    private final int vadFrameMs;
    private final int inputFrameMs;
    private final Listener listener;
    /**
     * When false, the detector is never enabled and stop skips the native disable.
     */
    private final boolean supported;
    /**
     * Its delayed stop is scheduled through TaskRunner.schedule, and its output reaches the
     * listener through onSignalingSpeaking.
     */
    private final SpeakingDebouncer signalingDetector;

    /**
     * applyConfigs assigns all of these before enabling. If configs is null on the first call, the
     * threshold defaults are passed on unscaled.
     */
    private volatile int vadMode = VodkaNetConfigs.AudioVadMode.AGGRESSIVE.getValue();
    private volatile int vadSpeechThreshold = 30;
    private volatile int vadSilenceThreshold = 60;
    private volatile int signalingSpeechThreshold = 30;
    private volatile int signalingSilenceThreshold = 60;

    private volatile boolean stopped = false;
    /**
     * True only after a successful native enable; stop uses it to decide whether a native disable
     * is needed.
     */
    private volatile boolean configured = false;

    public interface Listener {
        void onSpeakingStart();

        void onSpeakingStop();

        void onSignalingSpeakingStart();

        void onSignalingSpeakingStop();
    }

    /**
     * Create a built-in speaker detector with the given parameters
     *
     * @param audioDeviceModule the WebRTC audio device module
     * @param sampleRate audio sample rate in Hz
     * @param vadFrameMs VAD frame duration in milliseconds
     * @param inputFrameMs input frame duration in milliseconds
     * @param listener listener for speaking events
     */
    public BuiltinSpeakerDetector(JavaAudioDeviceModule audioDeviceModule,
                                  int sampleRate,
                                  int vadFrameMs,
                                  int inputFrameMs,
                                  Listener listener) {
        this.audioDeviceModule = audioDeviceModule;
        this.sampleRate = sampleRate;
        this.vadFrameMs = vadFrameMs;
        this.inputFrameMs = inputFrameMs;
        this.listener = listener;
        this.signalingDetector = new SpeakingDebouncer(
                this::onSignalingSpeaking,
                TaskRunner::schedule
        );
        this.supported = validateConfig(audioDeviceModule, sampleRate, vadFrameMs, inputFrameMs);
    }

    /**
     * Check if the given value is a valid frame duration (10, 20, or 30 ms)
     */
    private static boolean isValidFrameMs(int frameMs) {
        return frameMs == 10 || frameMs == 20 || frameMs == 30;
    }

    /**
     * Check if the given value is a valid sample rate (8000, 16000, or 32000 Hz)
     */
    private static boolean isValidSampleRate(int sampleRate) {
        return sampleRate == 8000 || sampleRate == 16000 || sampleRate == 32000;
    }

    private void enableIfEligible() {
        if (stopped || !supported) {
            return;
        }
        applyDetector(true);
    }

    private void onSignalingSpeaking(boolean speaking) {
        if (listener == null) {
            return;
        }
        if (speaking) {
            listener.onSignalingSpeakingStart();
        } else {
            listener.onSignalingSpeakingStop();
        }
    }

    private void onSpeaking(boolean speaking) {
        if (listener == null) {
            return;
        }
        if (speaking) {
            listener.onSpeakingStart();
        } else {
            listener.onSpeakingStop();
        }
    }

    /**
     * Events that arrive after stop are dropped, so the listener gets nothing once stop has begun.
     */
    private void dispatchSpeaking(boolean speaking) {
        if (stopped) {
            return;
        }
        onSpeaking(speaking);
    }

    /**
     * Raw signaling events go into the debouncer, which reports a start at once and a stop only
     * after the hangover.
     */
    private void dispatchSignalingSpeaking(boolean speaking) {
        if (stopped) {
            return;
        }
        signalingDetector.update(speaking);
    }

    /**
     * Treats value as a count of input frames and converts it to VAD frames: value × inputFrameMs
     * / vadFrameMs, rounded, at least 1. Example: 30 with input 10 ms and VAD 20 ms gives 15. 1
     * with input 10 ms and VAD 30 ms rounds to 0 and is raised to 1. Non-positive values or frame
     * sizes return value unchanged.
     */
    private int scaleToRate(int value) {
        if (value <= 0 || vadFrameMs <= 0 || inputFrameMs <= 0) {
            return value;
        }
        double totalMs = (double) value * inputFrameMs;
        return Math.max(1, (int) Math.round(totalMs / vadFrameMs));
    }

    /**
     * Enabling passes both detector configs and disabling passes null. A RuntimeException or
     * LinkageError is logged and leaves configured false instead of propagating.
     */
    private void applyDetector(boolean enable) {
        if (audioDeviceModule == null) {
            Logger.tag("SpeakerDetectorBuiltin").warn("setSpeakerDetector ignored: audioDeviceModule is null");
            return;
        }
        try {
            JavaAudioDeviceModule.SpeakerDetectorConfig[] configs = enable
                    ? new JavaAudioDeviceModule.SpeakerDetectorConfig[]{
                    new JavaAudioDeviceModule.SpeakerDetectorConfig(
                            vadSpeechThreshold,
                            vadSilenceThreshold,
                            this::dispatchSpeaking),
                    new JavaAudioDeviceModule.SpeakerDetectorConfig(
                            signalingSpeechThreshold,
                            signalingSilenceThreshold,
                            this::dispatchSignalingSpeaking)
            }
                    : null;
            audioDeviceModule.setSpeakerDetector(enable, sampleRate, vadFrameMs, inputFrameMs, vadMode, configs);
            configured = enable;
        } catch (RuntimeException | LinkageError e) {
            configured = false;
            Logger.tag("SpeakerDetectorBuiltin")
                    .warnWithCause(e, "Failed to %s native speaker detector",
                            enable ? "configure" : "disable");
        }
    }

    private boolean validateConfig(JavaAudioDeviceModule audioDeviceModule, int sampleRate, int vadFrameMs, int inputFrameMs) {
        if (audioDeviceModule == null) {
            Logger.tag("SpeakerDetectorBuiltin").warn("Speaker detector disabled: audioDeviceModule is null");
            return false;
        }
        if (!isValidSampleRate(sampleRate)) {
            Logger.tag("SpeakerDetectorBuiltin").warn(
                    "Speaker detector disabled: unsupported sampleRate=%d, supported=8000/16000/32000",
                    sampleRate);
            return false;
        }
        if (!isValidFrameMs(vadFrameMs) || !isValidFrameMs(inputFrameMs)) {
            Logger.tag("SpeakerDetectorBuiltin").warn(
                    "Speaker detector disabled: unsupported frameMs vad=%d input=%d, supported=10/20/30",
                    vadFrameMs, inputFrameMs);
            return false;
        }
        // Example: VAD 20 with input 10 passes. VAD 10 with input 20 fails (10 % 20 = 10), and so
        // does VAD 30 with input 20.
        if (vadFrameMs % inputFrameMs != 0) {
            Logger.tag("SpeakerDetectorBuiltin").warn(
                    "Speaker detector disabled: vadFrameMs(%d) must be a multiple of inputFrameMs(%d)",
                    vadFrameMs, inputFrameMs);
            return false;
        }
        return true;
    }

    /**
     * Apply configuration from VodkaNetConfigs
     */
    public void applyConfigs(VodkaNetConfigs configs) {
        VodkaNetConfigs.AudioVadMode audioVadMode = configs == null ? null : configs.getAudioVadMode();
        vadMode = (audioVadMode == null ? VodkaNetConfigs.AudioVadMode.AGGRESSIVE : audioVadMode).getValue();
        // Only fresh config values are scaled; with null configs the stored, already scaled values stay.
        vadSpeechThreshold = configs == null
                ? vadSpeechThreshold : scaleToRate(configs.getAudioVadSpeechThreshold());
        vadSilenceThreshold = configs == null
                ? vadSilenceThreshold : scaleToRate(configs.getAudioVadSilenceThreshold());
        signalingSpeechThreshold = configs == null
                ? signalingSpeechThreshold : scaleToRate(configs.getAudioSignalingVadSpeechThreshold());
        signalingSilenceThreshold = configs == null
                ? signalingSilenceThreshold : scaleToRate(configs.getAudioSignalingVadSilenceThreshold());
        // The hangover is updated even after stop, and null configs restore the 500 ms default.
        int hangoverMs = configs == null ? 500 : configs.getAudioSignalingSpeakingStatusHangoverMs();
        signalingDetector.setSilenceDelay(hangoverMs);

        if (stopped) {
            return;
        }
        // Each call passes the current values to setSpeakerDetector again, so applyConfigs can be
        // repeated to change thresholds.
        enableIfEligible();
    }

    /**
     * Stop voice detection and release resources
     */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        // Cancels any pending delayed stop without reporting it.
        signalingDetector.reset();
        if (configured && supported) {
            applyDetector(false);
        }
        configured = false;
    }

    /**
     * Check if voice detection has been stopped
     */
    public boolean isStopped() {
        return stopped;
    }

    /**
     * Reflects only the debounced signaling state, not the first detector's state.
     */
    boolean isSpeaking() {
        return signalingDetector.isSpeaking();
    }

    /**
     * Reset signaling speaking state
     */
    public void resetSignaling() {
        signalingDetector.reset();
    }

}
