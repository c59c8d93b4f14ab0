/*
 * Holds one constant string and nothing else.
 */
package com.ixtefen.android.vodka.model;

/** WebRTC's default AEC3 parameters in the "key=value#key=value" form the audio pipeline parses. */
public final class VodkaAEC3Config {
    /**
     * The private constructor keeps this a holder for the constant, never an instance.
     */
    private VodkaAEC3Config() {
    }

    /**
     * Entries are joined by '#' and each is split at its first '=', the same form
     * VodkaNetConfigs.params reads into a map.
     */
    public static final String WEBRTC_DEFAULT_AUDIO_AEC3_PARAM =
            "delay.use_external_delay_estimator=false#delay.detect_pre_echo=true#delay.default_delay=5"
                    + "#delay.down_sampling_factor=4#delay.num_filters=5#delay.delay_headroom_samples=32"
                    + "#delay.delay_estimate_smoothing=0.7#delay.delay_candidate_detection_threshold=0.2"
                    + "#delay.fixed_capture_delay_samples=0#filter.coarse.rate=0.7#filter.coarse.length_blocks=13"
                    + "#filter.refined.length_blocks=13";
}
