// Stand-in for the WebRTC fork's org.webrtc.audio.JavaAudioDeviceModule (native audio device and processing can't run
// here). Plain in-memory work: the device's microphone is the static capture(pcm), 16-bit little-endian mono at the
// builder's sample rate, heard by every module not yet released. Captured audio (zeros while the microphone is muted) goes to the report cache, a ring buffer of the
// last N seconds, and to the speaker detectors, an energy VAD per detector config that reports speaking after
// speechThreshold voiced VAD frames and silence after silenceThreshold unvoiced ones.
package org.webrtc.audio;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JavaAudioDeviceModule {
    public interface SpeakerDetectorCallback {
        void onSpeaking(boolean speaking);
    }

    public static class SpeakerDetectorConfig {
        final int speechThreshold;
        final int silenceThreshold;
        final SpeakerDetectorCallback callback;
        int voiced;
        int unvoiced;
        boolean speaking;

        public SpeakerDetectorConfig(int speechThreshold, int silenceThreshold, SpeakerDetectorCallback callback) {
            this.speechThreshold = speechThreshold;
            this.silenceThreshold = silenceThreshold;
            this.callback = callback;
        }
    }

    public static class Builder {
        private int sampleRate = 48000;

        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        /**
         * This setter and the noise-suppressor one below are ignored here, while WebRTC's builder
         * uses them to turn the platform's hardware effects on or off.
         */
        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            return this;
        }

        public Builder setDelayEstimationEnabled(boolean enabled) {
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(sampleRate);
        }
    }

    /** RMS a VAD frame must reach to count as voiced, by VAD mode 0..3. */
    private static final int[] VOICED_RMS = {300, 500, 800, 1200};

    private static final List<JavaAudioDeviceModule> LIVE = new CopyOnWriteArrayList<>();

    private final int sampleRate;
    private boolean microphoneMute;
    private SpeakerDetectorConfig[] detectors;
    private int vadMode;
    private int vadFrameSamples;
    private long vadEnergy;
    private int vadSamples;
    private byte[] cache;
    private int cacheEnd;
    private boolean cacheFull;

    private JavaAudioDeviceModule(int sampleRate) {
        this.sampleRate = sampleRate;
        LIVE.add(this);
    }

    /**
     * The context is ignored here; WebRTC's module uses it to reach the platform's audio services.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    public synchronized void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }

    /**
     * An empty body here, so playback is never muted, while WebRTC's module mutes its audio
     * output.
     */
    public synchronized void setSpeakerMute(boolean mute) {
    }

    public synchronized void setSpeakerDetector(boolean enable, int sampleRate, int vadFrameMs, int inputFrameMs,
                                                int mode, SpeakerDetectorConfig[] configs) {
        detectors = enable ? configs : null;
        vadMode = Math.max(0, Math.min(3, mode));
        vadFrameSamples = sampleRate * vadFrameMs / 1000;
        vadEnergy = 0;
        vadSamples = 0;
    }

    public synchronized void enableReportCacheRecording(int seconds) {
        cache = new byte[seconds * sampleRate * 2];
        cacheEnd = 0;
        cacheFull = false;
    }

    public synchronized void disableReportCacheRecording() {
        cache = null;
    }

    public synchronized int getCachedPcmSize() {
        return cache == null ? 0 : cacheFull ? cache.length : cacheEnd;
    }

    /** Copies the cached PCM, oldest first, into the buffer; answers the bytes written. */
    public synchronized int exportCachedPcm(ByteBuffer buffer) {
        int size = Math.min(getCachedPcmSize(), buffer.remaining());
        int start = cacheFull ? cacheEnd : 0;
        for (int i = 0; i < size; i++) buffer.put(cache[(start + i) % cache.length]);
        return size;
    }

    /** The device's microphone delivering audio. */
    public static void capture(byte[] pcm) {
        for (JavaAudioDeviceModule module : LIVE) module.captured(pcm);
    }

    private synchronized void captured(byte[] pcm) {
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            short sample = microphoneMute ? 0 : (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            if (cache != null) {
                cache[cacheEnd] = (byte) sample;
                cache[cacheEnd + 1] = (byte) (sample >> 8);
                cacheEnd += 2;
                if (cacheEnd >= cache.length) {
                    cacheEnd = 0;
                    cacheFull = true;
                }
            }
            if (detectors != null && vadFrameSamples > 0) detect(sample);
        }
    }

    private void detect(short sample) {
        vadEnergy += (long) sample * sample;
        if (++vadSamples < vadFrameSamples) return;
        boolean voiced = Math.sqrt((double) vadEnergy / vadSamples) >= VOICED_RMS[vadMode];
        vadEnergy = 0;
        vadSamples = 0;
        for (SpeakerDetectorConfig config : detectors) {
            config.voiced = voiced ? config.voiced + 1 : 0;
            config.unvoiced = voiced ? 0 : config.unvoiced + 1;
            boolean next = config.speaking ? config.unvoiced < config.silenceThreshold : config.voiced >= config.speechThreshold;
            if (next != config.speaking) {
                config.speaking = next;
                config.callback.onSpeaking(next);
            }
        }
    }

    /**
     * Only stops delivery from capture and drops the cache here; WebRTC's release also frees the
     * native module.
     */
    public void release() {
        LIVE.remove(this);
        disableReportCacheRecording();
    }
}
