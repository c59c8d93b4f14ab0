/*
 * Checks two audio rules on configs built from a login response. A pipeline's description reflects
 * only its latest configure call. A speaker detector reports its start only after enough voiced
 * audio, even when its configs are re-applied with null afterwards.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtefen.android.vodka.engine.BuiltinSpeakerDetector;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.audio.JavaAudioDeviceModule;

import protohttp.Http;

/** Rules of the audio side that the voice jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {
    /**
     * Wraps a single key/value pair in a login response and feeds it through updateData, so only
     * that one key is set on the configs.
     */
    private static VodkaNetConfigs configs(String key, String value) {
        VodkaNetConfigs configs = new VodkaNetConfigs();
        configs.updateData(Http.CSMajorLoginResp.newBuilder().putValues(key, value).build());
        return configs;
    }

    @Test
    public void aFallbackOfAnEarlierConfigureIsNotReportedByALaterOne() {
        VodkaNetConfigs configs = configs("AUDIO_NS_ALG", "SPEEXDSP");
        AudioPipelineConfigurer pipeline = new AudioPipelineConfigurer(configs, configs.getAudioAecAlg());
        pipeline.configure(JavaAudioDeviceModule.builder(null));
        assertTrue(pipeline.describePipeline().contains("SpeexDSP was requested by config"));
        // A default login response carries no values, so the reconfigure below runs without the
        // SpeexDSP request and its note must vanish from the description.
        configs.updateData(Http.CSMajorLoginResp.getDefaultInstance());
        pipeline.configure(JavaAudioDeviceModule.builder(null));
        assertFalse(pipeline.describePipeline().contains("SpeexDSP was requested by config"));
    }

    @Test
    public void speakingStartsAfterTheSpeechThresholdAndReapplyingKeepsIt() {
        JavaAudioDeviceModule adm = JavaAudioDeviceModule.builder(null).setSampleRate(16000).createAudioDeviceModule();
        List<String> heard = new ArrayList<>();
        BuiltinSpeakerDetector detector = new BuiltinSpeakerDetector(adm, 16000, 20, 10, new BuiltinSpeakerDetector.Listener() {
            public void onSpeakingStart() { heard.add("start"); }
            public void onSpeakingStop() { heard.add("stop"); }
            public void onSignalingSpeakingStart() { }
            public void onSignalingSpeakingStop() { }
        });
        detector.applyConfigs(configs("AUDIO_BUILTIN_VAD_PARAMS", "2#20#30#60"));
        // Re-applying with null, twice, must keep the parameters set just before; otherwise the
        // threshold checked below would change.
        detector.applyConfigs(null);
        detector.applyConfigs(null);
        // 200 ms of 16 kHz mono PCM: 16 samples per millisecond, two little-endian bytes each, a
        // sine of amplitude 8000 stepping 0.17 radians per sample.
        ByteBuffer voice = ByteBuffer.allocate(16 * 200 * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 16 * 200; i++) voice.putShort((short) (8000 * Math.sin(i * 0.17)));
        JavaAudioDeviceModule.capture(voice.array());
        // One 200 ms block is not enough to start speaking. The second block, 400 ms in all,
        // crosses the threshold, so start fires exactly once and stop never.
        assertEquals(List.of(), heard);
        JavaAudioDeviceModule.capture(voice.array());
        assertEquals(List.of("start"), heard);
        adm.release();
    }
}
