/*
 * Decides which echo cancellation, noise suppression, gain control and mic-touch paths a WebRTC
 * audio session uses, then turns those decisions into ADM builder switches, MediaConstraints and a
 * text report. configure() must run first. It queries native capability through
 * PeerConnectionFactory, resolves each requested algorithm to an effective one (falling back when
 * hardware or native support is missing) and stores the results in fields. buildConstraints() and
 * describePipeline() later read those fields together with the config object.
 * setCachedDelayBlocks(), setAudioRecordSource() and setFieldTrialActive() feed extra state into
 * the AEC3 parameter string and the report.
 */
package app.audio;

import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

import com.ixtefen.android.vodka.diagnostics.VodkaNativeDiagnostics;
import com.ixtefen.android.vodka.model.VodkaAEC3Config;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.util.LinkedHashMap;
import java.util.Map;

import logging.Logger;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * 跨平台 AEC / NS / AGC 配置决策器：
 * 1. Hardware 只走 AudioDeviceModule Builder；
 * 2. AEC3 负责普通软件 AEC；
 * 3. AECM / RNNoise / SpeexDSP 仅在 native 支持时启用；
 * 4. configure() 会识别硬件 AEC / 硬件 NS 是否真实参与本次构建。
 */
public class AudioPipelineConfigurer {

  /**
   * Source of every requested algorithm and tuning value; this class only reads it through
   * getters.
   */
  private final VodkaNetConfigs        config;
  /**
   * The AEC algorithm the caller asked for. configureAec() starts from it and may store a fallback
   * in effectiveAecAlg, so both are kept for the Resolved log line and for getConfiguredAecAlg().
   */
  private final VodkaNetConfigs.AudioAecAlg configuredAecAlg;
  /** Cached AEC3 delay (blocks), written as delay.default_delay when the local delay cache is enabled. */
  private Integer cachedDelayBlocks;
  /** internal decision results (read by configure + buildConstraints + describePipeline) */
  private VodkaNetConfigs.AudioAecAlg effectiveAecAlg = VodkaNetConfigs.AudioAecAlg.AEC3;
  /**
   * Effective NS choice; it holds WEBRTC until configureNs() runs, so calling buildConstraints()
   * before configure() would enable Wiener NS.
   */
  private VodkaNetConfigs.AudioNsAlg  effectiveNsAlg  = VodkaNetConfigs.AudioNsAlg.WEBRTC;
  /**
   * Effective AGC choice; it holds AGC2 until configureAgc() runs, and getAgcAlg() returns it as
   * is.
   */
  private VodkaNetConfigs.AudioAgcAlg effectiveAgcAlg = VodkaNetConfigs.AudioAgcAlg.AGC2;
  /**
   * AEC3 parameters as key=value pairs joined with '#'. configureAec() resets it to empty, and
   * only the branches that go through applyAecAlg() refill it, so NONE, available hardware AEC and
   * supported SpeexDSP leave it empty.
   */
  private String              aec3Params     = "";

  /**
   * Native capability flags start as true and are overwritten by the query helpers during
   * configure(); a failed query sets them false. Each fallback flag marks a requested algorithm
   * that was replaced, and feeds the report's Status and Note lines.
   */
  private boolean aecmSupported     = true;
  private boolean aecmFallback      = false;
  private boolean rnnoiseSupported  = true;
  private boolean rnnoiseFallback   = false;
  private boolean speexDspSupported = true;
  private boolean speexDspFallback  = false;
  /**
   * micTouchSupported gates isMicTouchEffective(); micTouchFallback only marks a requested
   * detector that lacks native support.
   */
  private boolean micTouchSupported = true;
  private boolean micTouchFallback  = false;

  /** Hardware AEC/NS state — set during configure(). */
  private boolean hardwareAecActive = false;
  /**
   * True only when configureNs() found a platform NoiseSuppressor and told the builder to use it.
   */
  private boolean hardwareNsActive  = false;

  // Audio-source snapshot (only for diagnostic display, not in constraints).
  private int audioRecordSource = MediaRecorder.AudioSource.UNPROCESSED;
  /**
   * Until setAudioRecordSource() is called, the resolved source stays 0 and the reason reads "not
   * configured" in the report.
   */
  private int resolvedAudioRecordSource = 0;
  private String audioRecordSourceReason = "not configured";

  // delay_estimation flag for JavaAudioDeviceModule
  private boolean delayEstimationEnabled = false;

  /** 记录 DynamicFec field trial 在进程初始化时是否真正激活，仅用于 describePipeline() 的告警。 */
  private Boolean fieldTrialActive       = null;

  /**
   * Only stores the two arguments; no capability query or decision happens until configure().
   */
  public AudioPipelineConfigurer(VodkaNetConfigs config, VodkaNetConfigs.AudioAecAlg configuredAecAlg) {
    this.config          = config;
    this.configuredAecAlg  = configuredAecAlg;
  }

  /**
   * 设置缓存的 AEC3 delay（block）；超出 0..500 的值视为无效。
   * 当前为 AEC3 / AEC3_NEW 时立即重建 aec3 参数串。
   */
  public void setCachedDelayBlocks(Integer delayBlocks) {
    // Out-of-range values are dropped to null rather than clamped: 120 is kept, while 600 or -1
    // become null, which removes delay.default_delay from the next rebuilt string. A null argument
    // stays null.
    cachedDelayBlocks = delayBlocks != null && (delayBlocks.intValue() < 0 || delayBlocks.intValue() > 500) ? null : delayBlocks;
    // Before configure() the field still holds its AEC3 default, so an early call also rebuilds
    // the string. For AECM, SpeexDSP, hardware or NONE the value is only stored and is picked up
    // by the next applyAec3Params() call.
    if (effectiveAecAlg != VodkaNetConfigs.AudioAecAlg.AEC3 && effectiveAecAlg != VodkaNetConfigs.AudioAecAlg.AEC3_NEW) {
      return;
    }
    // Rebuilds from the config map each time, so a new cached delay replaces the old one instead
    // of stacking.
    applyAec3Params();
  }

  /**
   * Describe local AudioRecord source selection for diagnostic logs.
   * This source is not part of MediaConstraints.
   */
  public void setAudioRecordSource(int requestedSource, int resolvedSource, String resolveReason) {
    this.audioRecordSource = requestedSource;
    this.resolvedAudioRecordSource = resolvedSource;
    // A null reason becomes empty, so the report line never prints the word null.
    this.audioRecordSourceReason = (resolveReason != null) ? resolveReason : "";
  }

  /**
   * 记录 DynamicFec field trial 在进程初始化时的实际激活状态；
   * 与配置不一致时 {@link #describePipeline()} 会提示需要重启。
   */
  public void setFieldTrialActive(boolean active) {
    // Autoboxed into the Boolean field. Once set, the field is no longer null, and
    // describePipeline() starts comparing it with the configured Dynamic FEC flag.
    this.fieldTrialActive = active;
  }

  // ======================== Stage A: buildConstraints ========================

  /**
   * Stage A：根据 {@link #configure(JavaAudioDeviceModule.Builder)} 已落到 field 的决策结果，
   * 把音频处理相关配置以 {@link MediaConstraints} 形式构造；随后可选的
   * {@link ConstraintsCustomizer} 可以再改一轮。
   *
   * <p><b>必须在 configure() 之后调</b>，effectiveXxxAlg 才反映本次运行实际生效的路径。
   *
   * @param customizer 可选回调，无则传 null
   */
  public MediaConstraints buildConstraints(ConstraintsCustomizer customizer) {
    // Every entry goes into the mandatory list and every value is a string: booleans as true/false
    // from String.valueOf, and parameter strings as '#'-joined fields.
    final MediaConstraints ms = new MediaConstraints();

    // ========== Child Feature: Echo Cancellation (AEC) ==========
    ms.mandatory.add(keyValueBool("googEchoCancellation", isAec3Active()));
    // Both AEC flags derive from effectiveAecAlg, so at most one of them is true; for SpeexDSP,
    // HARDWARE or NONE both are false.
    ms.mandatory.add(keyValueBool("googEchoCancellationMobile", isAecmActive()));
    // The AECM parameter string is added whatever the effective AEC is, unlike the AEC3 string
    // below, which is blanked when AEC3 is not active.
    ms.mandatory.add(keyValueString("googEchoCancellationMobileParam", aecmParams()));
    ms.mandatory.add(keyValueString("googEchoCancellationParam", isAec3Active() ? aec3Params : ""));
    // The append delay is forced to 0 outside AEC3, so a configured value only travels with AEC3.
    // For example, 20 configured while AECM is effective sends 0.
    ms.mandatory.add(keyValueInt("googAec3AppendDelayMs", isAec3Active() ? config.getAudioAec3AppendDelayMs() : 0));
    ms.mandatory.add(keyValueBool("googEchoCancellationNearendDebugEvent", false));

    // ========== Howling Suppression ==========
    ms.mandatory.add(keyValueBool("googHowlingSuppression", config.isAudioGoogHowlingSuppression()));
    ms.mandatory.add(keyValueString("googHowlingSuppressionParams", howlingParams()));

    // ========== Child Feature: Noise Suppression (NS) ==========
    ms.mandatory.add(keyValueBool("googNoiseSuppression",
            effectiveNsAlg == VodkaNetConfigs.AudioNsAlg.WEBRTC || effectiveNsAlg == VodkaNetConfigs.AudioNsAlg.WEBRTC_RNNOISE));
    // The level is sent as the enum's integer value whichever NS path is effective.
    ms.mandatory.add(keyValueInt("googNoiseSuppressionLevel", config.getAudioGoogNoiseSuppressionLevel().getValue()));
    // WEBRTC_RNNOISE sets both this flag and googNoiseSuppression, which the report describes as
    // WebRTC NS feeding RNNoise; SPEEXDSP, HARDWARE and NONE leave both false.
    ms.mandatory.add(keyValueBool("googRnnNoiseSuppression",
            effectiveNsAlg == VodkaNetConfigs.AudioNsAlg.RNNOISE || effectiveNsAlg == VodkaNetConfigs.AudioNsAlg.WEBRTC_RNNOISE));
    ms.mandatory.add(keyValueString("googRnnNoiseSuppressionParams", rnnoiseParams()));
    // Transient suppression, like HPF and the low-pass filter below, is driven by the config flag
    // alone, and its three parameters are always sent.
    ms.mandatory.add(keyValueBool("googTransientSuppression", config.isAudioGoogTransientSuppression()));
    ms.mandatory.add(keyValueString("googTransientSuppressionParams", transientParams()));

    // ========== Child Feature: Mic Touch Detector ==========
    ms.mandatory.add(keyValueBool("googMicTouchDetector", isMicTouchEffective()));
    ms.mandatory.add(keyValueString("googMicTouchDetectorParams", micTouchParams()));

    // ========== Child Feature: High Pass Filter (HPF) ==========
    ms.mandatory.add(keyValueBool("googHighpassFilter", config.isAudioGoogHighpassFilter()));

    // ========== Child Feature: Capture Low-Pass Filter ==========
    ms.mandatory.add(keyValueBool("googCaptureLowPassFilter", config.isAudioGoogCaptureLowPassFilter()));
    // The cutoff is sent even when the low-pass filter flag is false.
    ms.mandatory.add(keyValueInt("googCaptureLowPassFilterHz", config.getAudioGoogCaptureLowPassFilterHz()));

    // ========== Child Feature: Auto Gain Control (AGC) ==========
    ms.mandatory.add(keyValueBool("googAutoGainControl", effectiveAgcAlg == VodkaNetConfigs.AudioAgcAlg.AGC1));
    ms.mandatory.add(keyValueBool("googAutoGainControlVadDebugEvent", false));
    ms.mandatory.add(keyValueBool("googAutoGainControl2", effectiveAgcAlg == VodkaNetConfigs.AudioAgcAlg.AGC2));
    ms.mandatory.add(keyValueBool("googAutoGainControl2VadDebugEvent", false));
    ms.mandatory.add(keyValueString("googAutoGainControl2Params", agc2Params()));
    ms.mandatory.add(keyValueBool("googCaptureLevelAdjustment", config.isAudioGoogCaptureLevelAdjustment()));
    ms.mandatory.add(keyValueString("googCaptureLevelAdjustmentParams", captureLevelParams()));

    // ========== Child Feature: SpeexDSP Chain ==========
    ms.mandatory.add(keyValueString("googSpeexDspParams", speexDspParams()));

    // ========== Child Feature: 固定增益 ==========
    ms.mandatory.add(keyValueInt("googFixedGain", config.getAudioFixedGain()));
    ms.mandatory.add(keyValueInt("googFixedGainCeiling", config.getAudioFixedGainCeiling()));

    // ========== Opus 外部 VAD DTX / 编码队列丢帧 ==========
    ms.mandatory.add(keyValueBool("googOpusExternalVadDtx", config.isAudioOpusExternalVadDtxEnable()));
    // Both encoder queue keys are sent whatever the enable flag is; the report notes that the
    // latency is not applied while disabled.
    ms.mandatory.add(keyValueBool("googEncoderQueueDrop", config.isAudioEncoderQueueDropEnable()));
    ms.mandatory.add(keyValueInt("googEncoderQueueDropMaxLatencyMs", config.getAudioEncoderQueueDropMaxLatencyMs()));

    // The customizer runs last, so it sees every key above and can add or change entries before
    // the constraints are returned.
    if (customizer != null) customizer.apply(ms);

    // A fresh object is built on each call, so repeated calls after a new configure() reflect the
    // new decisions.
    return ms;
  }

  // ======================== Stage B: configure AudioDeviceModule ========================
  // 核心原则:
  //   1. Hardware AEC / Hardware NS -> 只走 Builder API
  //   2. AEC3 -> 软件 AEC，aec3 参数写入约束
  //   3. AECM / RNNoise / SpeexDSP -> 由 native 编译能力决定是否实际启用
  //   4. AGC1 / AGC2 / SpeexDSP AGC -> 根据 effectiveAgcAlg 决定是否启用 goog* 开关
  //   5. Mic Touch Detector 仅在 native 支持时启用


  /**
   * Stage B：根据 config 的 alg 决策 + native 能力查询，决定 AEC / NS / AGC / Mic Touch，
   * 并直接设置 ADM Builder 的硬件处理开关与 delay estimation。
   *
   * @param builder AudioDeviceModule.Builder（本方法直接调 setUseHardwareAcousticEchoCanceler /
   *                setUseHardwareNoiseSuppressor 等硬件处理段）
   */
  public void configure(JavaAudioDeviceModule.Builder builder) {

    // ---- 1. AudioDeviceModule Hardware AEC/NS ----
    // 硬件处理段在 configure 里配置；软件算法参数在 buildConstraints() 里下发。
    configureAec(builder);
    // Order matters. configureAec() resets speexDspFallback, and configureNs() re-queries
    // speexDspSupported, which configureAgc() then reads for its SpeexDSP decision. The NS and AGC
    // steps can only set that fallback flag, never clear it.
    configureNs(builder);
    configureAgc();
    // Mic touch is resolved independently of the other three and touches no builder setting.
    configureMicTouch();

    // Reset on each call so an earlier AEC3 run cannot leave estimation on for a later non-AEC3
    // configuration.
    delayEstimationEnabled = false;
    if (isAec3Active()) {
      // An empty AEC3 string, for example from an empty config map with no cached delay, is
      // replaced by the default AEC3 parameter string before the key is looked up.
      final String effective = (aec3Params != null && !aec3Params.isEmpty()) ? aec3Params : VodkaAEC3Config.WEBRTC_DEFAULT_AUDIO_AEC3_PARAM;
      final Map<String, String> aec3KVs = parseParamString(effective);
      // Only the exact text true enables estimation; 1, TRUE or a missing key leave it off. For
      // example, a string containing delay.use_external_delay_estimator=true gives true.
      delayEstimationEnabled = "true".equals(aec3KVs.get("delay.use_external_delay_estimator"));
    }

    // The builder always receives an explicit value, and it is false for every non-AEC3 path.
    builder.setDelayEstimationEnabled(delayEstimationEnabled);
    Logger.tag("WebRTCAlgs").info("Java delay estimation %s (aec=%s)", delayEstimationEnabled ? "ENABLED" : "DISABLED", effectiveAecAlg);

    // Logs requested against effective AEC, so any fallback taken by configureAec() is visible in
    // one line.
    Logger.tag("WebRTCAlgs").info("Resolved: configuredAEC=%s, effectiveAEC=%s, NS=%s, AGC=%s, micTouch=%s",
            configuredAecAlg, effectiveAecAlg, effectiveNsAlg, effectiveAgcAlg, isMicTouchEffective()
    );
  }

  /**
   * 回读 configure() 决策后的 effective AGC 算法。
   */
  public VodkaNetConfigs.AudioAgcAlg getAgcAlg() {
    // Before configure() this returns the AGC2 default.
    return effectiveAgcAlg;
  }

  /**
   * Builds a multi-line text report. It numbers capture modules in the order they are listed, then
   * prints resolved modes, native capabilities and many config sections. It reads only fields and
   * config, except in the heap-trim section, which calls the native diagnostics helper.
   */
  public String describePipeline() {
    final StringBuilder sb = new StringBuilder();
    sb.append("========== Audio Processing Pipeline ==========\n");
    sb.append("  Enabled modules (capture path order):\n\n");

    // Counts printed modules and gives each one its number; it is incremented just before each
    // module header.
    int step = 0;

    // Initial capture mute: first AUDIO_INITIAL_CAPTURE_MUTE_MS ms are muted to mask the mic-on pop.
    final int initialMuteMs = config.getAudioInitialCaptureMuteMs();
    // A value of 0 or less omits the mute step entirely.
    if (initialMuteMs > 0) {
      step++;
      // Integer division by the 10 ms frame size: 25 ms prints ~2 frames, and 5 ms prints ~0.
      final int approxFrames = initialMuteMs / 10;
      sb.append("  [").append(step).append("] Initial Capture Mute\n");
      sb.append("      Position: at WebRtcAudioRecord capture loop, before APM / native pipeline\n");
      sb.append("      Purpose: mask VOICE_COMMUNICATION mic-on pop (HAL AGC/AEC/NS not yet converged)\n");
      sb.append("      AUDIO_INITIAL_CAPTURE_MUTE_MS=").append(initialMuteMs)
        .append("ms  (~").append(approxFrames).append(" frames @ 10ms/frame)\n");
      sb.append("\n");
    }

    // HPF is listed from the config flag alone and has no parameters to show.
    if (config.isAudioGoogHighpassFilter()) {
      step++;
      sb.append("  [").append(step).append("] HPF (High-Pass Filter)\n");
      sb.append("\n");
    }

    // The detector is shown whenever the config requests it, even without native support; the
    // Status line says whether it is effective.
    if (config.isAudioGoogMicTouchDetector()) {
      step++;
      sb.append("  [").append(step).append("] Mic Touch Detector\n");
      // The fallback flag is set only when the detector is requested and unsupported, so this
      // branch prints a fixed effective=OFF line. The else branch computes both values.
      if (micTouchFallback) {
        sb.append("      Status: requested=ON, native_supported=OFF, effective=OFF\n");
      } else {
        sb.append("      Status: requested=ON, native_supported=")
          .append(micTouchSupported ? "ON" : "OFF")
          .append(", effective=")
          .append(isMicTouchEffective() ? "ON" : "OFF")
          .append("\n");
      }
      // These parameters print in the same order micTouchParams() sends them.
      sb.append("        duck_gain=").append(config.getAudioGoogMicTouchDetectorDuckGain())
        .append("  hold_ms=").append(config.getAudioGoogMicTouchDetectorHoldMs())
        .append("  release_ms=").append(config.getAudioGoogMicTouchDetectorReleaseMs()).append("\n");
      sb.append("        rms_threshold=").append(config.getAudioGoogMicTouchDetectorRmsThreshold())
        .append("  zcr_threshold=").append(config.getAudioGoogMicTouchDetectorZcrThreshold())
        .append("  hf_ratio_threshold=").append(config.getAudioGoogMicTouchDetectorHfRatioThreshold())
        .append("  duck_cutoff_hz=").append(config.getAudioGoogMicTouchDetectorDuckCutoffHz()).append("\n");
      sb.append("        sustain_ms=").append(config.getAudioGoogMicTouchDetectorSustainMs())
        .append("  periodicity_threshold=").append(config.getAudioGoogMicTouchDetectorPeriodicityThreshold())
        .append("\n");
      sb.append("\n");
    }

    // Switches on the resolved AEC, so an AEC3 fallback prints the AEC3 block with a Status line
    // rather than the requested algorithm's block.
    switch (effectiveAecAlg) {
      case AEC3:
      case AEC3_NEW:
        step++;
        if (effectiveAecAlg == VodkaNetConfigs.AudioAecAlg.AEC3_NEW) {
          sb.append("  [").append(step).append("] AEC3-NEW (Echo Cancellation, low-end recommended)\n");
        } else {
          sb.append("  [").append(step).append("] AEC3 (Echo Cancellation)\n");
        }
        sb.append("      Mobile mode: false\n");
        // Shows the value configure() derived from delay.use_external_delay_estimator; before
        // configure() it is false.
        sb.append("      delayEstimationEnabled: ").append(delayEstimationEnabled).append("\n");
        // aecmFallback is set only when AECM was requested and unsupported, and that request
        // resolves to AEC3, so this case is where it is reported.
        if (aecmFallback) {
          sb.append("      Status: requested=AECM, native_supported=OFF, effective_fallback=AEC3\n");
        }
        // Lists only keys whose value differs from its default, and prints nothing when the AEC3
        // string is empty.
        appendParamOverrides(sb);
        // The configured append delay is shown here, and it is the same value buildConstraints()
        // sends while AEC3 is active.
        sb.append("      streamDelayMs: ADM dynamic + ").append(config.getAudioAec3AppendDelayMs()).append("ms\n");
        sb.append("      localDelayCache: ").append(config.isAudioAec3LocalDelayCacheEnable() ? "ENABLED" : "DISABLED").append("\n");
        // The cached delay is shown only when the cache is enabled and a valid value is stored,
        // which is the same condition under which applyAec3Params() writes delay.default_delay.
        if (config.isAudioAec3LocalDelayCacheEnable() && cachedDelayBlocks != null) {
          sb.append("      delay.default_delay (cached): ").append(cachedDelayBlocks).append(" blocks\n");
        }
        sb.append("      googEchoCancellationNearendDebugEvent: false\n");
        sb.append("\n");
        break;
      case AECM:
        step++;
        sb.append("  [").append(step).append("] AECM (Echo Cancellation Mobile)\n");
        sb.append("      AECM enabled: true\n");
        sb.append("      Status: requested=ON, native_supported=ON\n");
        sb.append("      Pipeline: AECM → NS (echo cancellation first, then noise suppression)\n");
        // The names are indexed by echo mode: 3 prints Aggressive, and an out-of-range value such
        // as 7 prints just 7.
        final String[] mobileNames = {"Mild", "Medium", "Moderate", "Aggressive", "VeryAggressive"};
        final int echoMode = config.getAudioAecmEchoMode();
        final int delayBlocks = config.getAudioAecmDelayBlocks();
        final String modeName = (echoMode >= 0 && echoMode < mobileNames.length) ? mobileNames[echoMode] : String.valueOf(echoMode);
        sb.append("        echoMode=").append(echoMode).append(" (").append(modeName).append(")");
        // Delay blocks of 0 or less are reported as auto, and positive values as fixed.
        sb.append("  delayBlocks=").append(delayBlocks).append(delayBlocks <= 0 ? " (auto)" : " (fixed)").append("\n");
        sb.append("      googEchoCancellationNearendDebugEvent: false\n");
        sb.append("\n");
        break;
      case SPEEXDSP:
        step++;
        sb.append("  [").append(step).append("] SpeexDSP AEC\n");
        if (speexDspFallback) {
          sb.append("      Status: requested=ON, native_supported=OFF, effective_fallback=AEC3\n");
        } else {
          sb.append("      echo_filter_ms=").append(config.getAudioGoogSpeexDspEchoFilterMs()).append("\n");
        }
        sb.append("\n");
        break;
      // Hardware AEC appears here only when the platform canceler was available, since otherwise
      // configureAec() resolves to AEC3.
      case HARDWARE:
        step++;
        sb.append("  [").append(step).append("] Hardware AEC\n\n");
        break;
      // NONE still takes a numbered step, so a disabled AEC is listed explicitly.
      case NONE:
        step++;
        sb.append("  [").append(step).append("] AEC NONE\n");
        sb.append("      Status: all hardware/software AEC disabled\n");
        sb.append("      googEchoCancellationNearendDebugEvent: false\n\n");
        break;
      default:
        break;
    }
    // The NS section follows the same pattern: the effective NS selects the block, and fallbacks
    // show up as Status or Note lines.
    switch (effectiveNsAlg) {
      case WEBRTC:
        step++;
        sb.append("  [").append(step).append("] NS (Wiener Noise Suppression)\n");
        final int nsLevel = config.getAudioGoogNoiseSuppressionLevel().getValue();
        final String[] levelNames = {"Low(6dB)", "Moderate(12dB)", "High(18dB)", "VeryHigh(21dB)"};
        // Level 2 prints High(18dB); a level outside 0..3 prints just its number.
        final String nsLevelName = (nsLevel >= 0 && nsLevel < levelNames.length) ? levelNames[nsLevel] : String.valueOf(nsLevel);
        sb.append("      Level: ").append(nsLevel).append(" (").append(nsLevelName).append(")\n\n");
        // An RNNoise or WebRTC+RNNoise request without native support resolves to WEBRTC, so its
        // note appears in this case.
        if (rnnoiseFallback) {
          sb.append("      Note: RNNoise requested by config, but not compiled in native lib. Fallback to WebRTC NS.\n\n");
        }
        break;
      // Reached only when the platform NoiseSuppressor was available; otherwise HARDWARE resolves
      // to WEBRTC.
      case HARDWARE:
        step++;
        sb.append("  [").append(step).append("] Hardware NS\n\n");
        break;
      case RNNOISE:
        step++;
        sb.append("  [").append(step).append("] RNNoise (Neural Network NS)\n");
        // configureNs() never leaves RNNOISE effective after a fallback, so this case normally
        // takes the else branch with the RNNoise parameters.
        if (rnnoiseFallback) {
          sb.append("      Status: requested=ON, native_supported=OFF, effective_fallback=WEBRTC\n");
        } else {
          sb.append("      Status: requested=ON, native_supported=ON\n");
          appendRnnoiseStatus(sb);
        }
        sb.append("\n");
        break;
      // This case is reached only with RNNoise supported. It prints two numbered modules, Wiener
      // NS and then RNNoise, so step advances twice.
      case WEBRTC_RNNOISE:
        step++;
        sb.append("  [").append(step).append("] NS (Wiener Noise Suppression)\n");
        final int ns2Level = config.getAudioGoogNoiseSuppressionLevel().getValue();
        final String[] levelNames2 = {"Low(6dB)", "Moderate(12dB)", "High(18dB)", "VeryHigh(21dB)"};
        final String nsLevelName2 = (ns2Level >= 0 && ns2Level < levelNames2.length) ? levelNames2[ns2Level] : String.valueOf(ns2Level);
        sb.append("      Level: ").append(ns2Level).append(" (").append(nsLevelName2).append(")\n\n");
        // Append RNNoise
        step++;
        sb.append("  [").append(step).append("] RNNoise (Neural Network NS)\n");
        sb.append("      Status: requested=ON, native_supported=ON\n");
        sb.append("      Pipeline: WebRTC NS output -> RNNoise\n");
        appendRnnoiseStatus(sb);
        sb.append("\n");
        break;
      // SpeexDSP NS is effective only when the native query succeeded, and its suppression depth
      // comes from config.
      case SPEEXDSP:
        step++;
        sb.append("  [").append(step).append("] SpeexDSP NS\n");
        if (speexDspFallback) {
          sb.append("      Status: requested=ON, native_supported=OFF, effective_fallback=WEBRTC\n");
        } else {
          sb.append("      ns_suppress_db=").append(config.getAudioGoogSpeexDspNsSuppressDb()).append("\n");
        }
        sb.append("\n");
        break;
      default:
        break;
    }

    // Transient suppression is listed from the config flag with the same three values
    // transientParams() sends.
    if (config.isAudioGoogTransientSuppression()) {
      step++;
      sb.append("  [").append(step).append("] Transient Suppression\n");
      sb.append("        attenuation_gain=").append(config.getAudioGoogTransientSuppressionAttenuationGain())
        .append("  spike_ratio=").append(config.getAudioGoogTransientSuppressionSpikeRatio())
        .append("  hold_frames=").append(config.getAudioGoogTransientSuppressionHoldFrames()).append("\n");
      sb.append("\n");
    }

    // -- Capture LPF on uplink --
    if (config.isAudioGoogCaptureLowPassFilter()) {
      step++;
      sb.append("  [").append(step).append("] Capture LPF (Low-Pass Filter on uplink)\n");
      sb.append("      Position: post-merge full-band capture, after AGC1, before howling suppression / AGC2\n");
      sb.append("      Cutoff: ").append(config.getAudioGoogCaptureLowPassFilterHz())
        .append(" Hz, 4th-order Butterworth (-24 dB/oct)\n");
      sb.append("      Purpose: trim high-frequency hiss / broadband noise from encoded audio\n");
      sb.append("\n");
    }

    // -- Howling Suppressor on capture --
    if (config.isAudioGoogHowlingSuppression()) {
      step++;
      sb.append("  [").append(step).append("] Howling Suppression\n");
      sb.append("      Position: post-merge full-band capture, after capture LPF, before AGC2\n");
      // Howling parameters print in the order howlingParams() sends them.
      sb.append("        shift_hz=").append(config.getAudioGoogHowlingShiftHz())
        .append("  threshold=").append(config.getAudioGoogHowlingThreshold())
        .append("  damping_gain=").append(config.getAudioGoogHowlingDampingGain())
        .append("  frames_trigger=").append(config.getAudioGoogHowlingFramesTrigger()).append("\n");
      sb.append("        damping_frames=").append(config.getAudioGoogHowlingDampingFrames())
        .append("  makeup_gain=").append(config.getAudioGoogHowlingMakeupGain())
        .append("  cutoff_hz=").append(config.getAudioGoogHowlingCutoffHz()).append("\n");
      sb.append("\n");
    }

    // AGC NONE adds no step, so a disabled AGC does not appear in the numbered list.
    switch (effectiveAgcAlg) {
      case AGC1:
        step++;
        sb.append("  [").append(step).append("] AGC v1 (Auto Gain Control)\n");
        sb.append("      googAutoGainControlVadDebugEvent: false\n\n");
        break;
      case AGC2:
        step++;
        sb.append("  [").append(step).append("] AGC2 (Auto Gain Control v2)\n");
        // The AGC2 values mirror agc2Params(), but the two booleans are shown as ON/OFF here
        // instead of 1/0.
        sb.append("        adaptive_digital=").append(config.isAudioGoogAutoGainControl2AdaptiveDigitalEnabled() ? "ON" : "OFF")
          .append("  input_volume_ctrl=").append(config.isAudioGoogAutoGainControl2InputVolumeControllerEnabled() ? "ON" : "OFF").append("\n");
        sb.append("        headroom_db=").append(config.getAudioGoogAutoGainControl2HeadroomDb())
          .append("  max_gain_db=").append(config.getAudioGoogAutoGainControl2MaxGainDb())
          .append("  initial_gain_db=").append(config.getAudioGoogAutoGainControl2InitialGainDb()).append("\n");
        sb.append("        max_gain_change_db_per_sec=").append(config.getAudioGoogAutoGainControl2MaxGainChangeDbPerSec())
          .append("  max_output_noise_dbfs=").append(config.getAudioGoogAutoGainControl2MaxOutputNoiseLevelDbfs()).append("\n");
        sb.append("      googAutoGainControl2VadDebugEvent: false\n");
        sb.append("\n");
        break;
      case SPEEXDSP:
        step++;
        sb.append("  [").append(step).append("] SpeexDSP AGC (Auto Gain Control)\n");
        if (speexDspFallback) {
          sb.append("      Status: requested=ON, native_supported=OFF, effective_fallback=AGC2\n");
        } else {
          sb.append("      agc_level=").append(config.getAudioGoogSpeexDspAgcLevel())
            .append("  agc_max_gain_db=").append(config.getAudioGoogSpeexDspAgcMaxGainDb()).append("\n");
        }
        sb.append("\n");
        break;
      case NONE:
        break;
      default:
        break;
    }

    // -- Capture Level Adjustment --
    if (config.isAudioGoogCaptureLevelAdjustment()) {
      step++;
      sb.append("  [").append(step).append("] Capture Level Adjustment\n");
      sb.append("        pre_gain_factor=").append(config.getAudioGoogCaptureLevelAdjustmentPreGainFactor())
        .append("  post_gain_factor=").append(config.getAudioGoogCaptureLevelAdjustmentPostGainFactor())
        .append("  amge_enabled=").append(config.isAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationEnabled() ? "ON" : "OFF").append("\n");
      sb.append("        amge_initial_level=").append(config.getAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationInitialLevel()).append("\n");
      sb.append("\n");
    }

    // -- Audio Fixed Gain --
    // Always-on digital amplification (no-op at 100). ceiling<=0 disables soft-clip.
    final int fixedGain = config.getAudioFixedGain();
    step++;
    sb.append("  [").append(step).append("] Audio Fixed Gain (pre-encode)\n");
    sb.append("      Position: after all capture processing modules, before native VAD and Opus encoder\n");
    sb.append("      AUDIO_FIXED_GAIN=").append(fixedGain)
      .append("  actual_gain=").append(fixedGain / 100.0f).append("x")
      .append(fixedGain == 100 ? " (no-op)" : " (enabled)").append("\n");
    final int ceilingPct = config.getAudioFixedGainCeiling();
    sb.append("      AUDIO_FIXED_GAIN_CEILING=").append(ceilingPct);
    if (ceilingPct > 0) {
      // A percentage of full scale 32768, truncated: 90 gives (int) 29491.2 = 29491, printed as
      // ±29491.
      final int ceilingRaw = (int) (32768.0f * ceilingPct / 100.0f);
      sb.append("  ceiling=±").append(ceilingRaw).append(" (").append(ceilingPct)
        .append("% of INT16_MAX, soft-clip via tanh)\n");
    } else {
      sb.append(" (disabled, no soft-clip)\n");
    }
    sb.append("\n");

    // -- PCM Dump --
    if (config.isAudioPcmDumpEnable()) {
      step++;
      sb.append("  [").append(step).append("] PCM Dump / Processed Capture\n");
      sb.append("      Position: after audio fixed gain, before native VAD, BGM/ref tone and Opus encoder\n");
      sb.append("      Dump node: apm_13_send_fixed_gain.pcm\n");
      sb.append("      AUDIO_RECORDING_DURATION=").append(config.getAudioBufferDuration()).append(" ms\n");
      sb.append("\n");
    }

    // -- VAD -- native speaker-detector VAD on the processed capture.
    final int vadMode = config.getAudioVadMode().getValue();
    final String[] vadModeNames = {"Normal", "LowBitrate", "Aggressive", "VeryAggressive"};
    final String vadModeName = (vadMode >= 0 && vadMode < vadModeNames.length) ? vadModeNames[vadMode] : String.valueOf(vadMode);
    // The first VAD step uses the speaker thresholds and the second uses the signaling thresholds;
    // both share the mode and frame size read above.
    step++;
    sb.append("  [").append(step).append("] VAD (Voice Activity Detection)\n");
    sb.append("      Position: native speaker detector on processed capture after audio fixed gain\n");
    sb.append("      Mode: ").append(vadMode).append(" (").append(vadModeName).append(")\n");
    sb.append("      vad_frame_ms=").append(config.getAudioVadFrameMs()).append(" (server config)\n");
    sb.append("      speech_threshold=").append(config.getAudioVadSpeechThreshold()).append(" frames")
      .append("  silence_threshold=").append(config.getAudioVadSilenceThreshold()).append(" frames\n");
    sb.append("      callback_config_key=AUDIO_BUILTIN_VAD_PARAMS\n");
    sb.append("        mode: 0=Normal,1=LowBitrate,2=Aggressive,3=VeryAggressive (higher=stricter, miss-rate up, false-rate down)\n");
    sb.append("        threshold: state switches only after N consecutive frames (10ms/frame) meet the bar; callback path forwards raw native flips directly\n\n");

    step++;
    sb.append("  [").append(step).append("] VAD (Speaking Activity Detection)\n");
    sb.append("      Source: shared native VAD mode/frame, independent speaker/signaling thresholds\n");
    sb.append("      shared_mode=").append(vadMode).append(" (").append(vadModeName).append(")\n");
    sb.append("      shared_vad_frame_ms=").append(config.getAudioVadFrameMs()).append("\n");
    sb.append("      speech_threshold=").append(config.getAudioSignalingVadSpeechThreshold()).append(" frames")
      .append("  silence_threshold=").append(config.getAudioSignalingVadSilenceThreshold()).append(" frames\n");
    sb.append("      speaker_config_key=AUDIO_SPEAKING_VAD_PARAMS\n");
    sb.append("      signaling_speaking_status_hangover_ms=").append(config.getAudioSignalingSpeakingStatusHangoverMs()).append(" ms\n");
    sb.append("        target: signalingClient.syncSpeakingStatus(...)\n\n");

    if (step == 0) {
      sb.append("  (No audio processing modules enabled)\n\n");
    }

    // -- Render path modules --
    sb.append("  Enabled modules (render path):\n\n");
    sb.append("  (No render path modules enabled)\n\n");

    // ---- Configured vs Effective summary ----
    sb.append("  ---------- Resolved Modes (after mutual exclusion) ----------\n");
    // Prints the enum names resolved by configure() after all fallbacks, not the requested values.
    sb.append("  AEC: ").append(effectiveAecAlg.name())
      .append("  |  NS: ").append(effectiveNsAlg.name())
      .append("  |  AGC: ").append(effectiveAgcAlg.name()).append("\n");
    sb.append("\n");
    // The capability values are those from the last configure() queries, or their true defaults if
    // configure() never ran.
    sb.append("  Native capability: AECM_SUPPORTED=").append(aecmSupported)
          .append("  RNNOISE_SUPPORTED=").append(rnnoiseSupported)
      .append("  SPEEXDSP_SUPPORTED=").append(speexDspSupported)
          .append("\n");
    // Each Note line matches a fallback flag, so a request that fell back is summarised again
    // here.
    if (aecmFallback) {
      sb.append("  Note: AECM was requested by config but not compiled into native lib.\n");
    }
    if (rnnoiseFallback) {
      sb.append("  Note: RNNoise was requested by config but not compiled into native lib.\n");
    }
    if (speexDspFallback) {
      sb.append("  Note: SpeexDSP was requested by config but not compiled into native lib.\n");
    }
    sb.append("\n");
    sb.append("  ---------- Opus / Audio Format ----------\n");
    sb.append("  AUDIO_OPUS_SAMPLE_RATE=").append(config.getAudioOpusSampleRate()).append(" Hz\n");
    sb.append("  AUDIO_OPUS_OUTPUT_SAMPLE_RATE=").append(config.getAudioOpusOutputSampleRate()).append(" Hz\n");
    sb.append("  AUDIO_OPUS_COMPLEXITY=").append(config.getAudioOpusComplexity()).append("\n");
    // The signal type is printed both as a formatted label and as its raw value.
    sb.append("  AUDIO_OPUS_SIGNAL_TYPE=").append(VodkaNetConfigs.formatAudioOpusSignalType(config.getAudioOpusSignalType()))
      .append("(").append(config.getAudioOpusSignalType()).append(")\n");
    sb.append("  AUDIO_OPUS_EXTERNAL_VAD_DTX_ENABLE=").append(config.isAudioOpusExternalVadDtxEnable())
      .append("  (native speaker-detector VAD overrides speech marker)\n");
    sb.append("  audioBitRate=").append(config.getAudioBitRate()).append(" bps  ")
      .append("audioChannelCount=").append(config.getAudioChannelCount()).append("  ")
      .append("audioFrameSizeMs=").append(config.getAudioFrameSizeMs()).append(" ms  ")
      .append("  audioPayloadType=").append(config.getAudioPayloadType()).append("\n");
    // Both remote speaking counts print next to the raw info value they appear alongside.
    sb.append("  AUDIO_REMOTE_SPEAKING_COUNT_INFO=").append(config.getAudioRemoteSpeakingCountInfo())
      .append("  (initialRemoteSpeakingCount=").append(config.getAudioInitialRemoteSpeakingCount())
      .append(", maxRemoteSpeakingCount=").append(config.getAudioMaxRemoteSpeakingCount())
      .append(", excludes self)\n");
    sb.append("\n");
    sb.append("  ---------- Opus FMTP ----------\n");
    // Complexity and signal type appear again here alongside the other FMTP values.
    sb.append("  ptime=").append(config.getAudioPtime())
      .append("  maxplaybackrate=").append(config.getAudioOpusMaxPlaybackRate())
      .append("  maxaveragebitrate=").append(config.getAudioOpusMaxAverageBitRate())
      .append("  complexity=").append(config.getAudioOpusComplexity())
      .append("  signaltype=").append(config.getAudioOpusSignalType()).append("\n");
    sb.append("  useinbandfec=").append(config.getAudioOpusUseInbandFec())
      .append("  usedtx=").append(config.getAudioOpusUseDtx())
      .append("  sprop-stereo=").append(config.getAudioOpusSpropStereo())
      .append("  stereo=").append(config.getAudioOpusStereo()).append("\n");

    sb.append("\n  ---------- Audio RTP Header Extensions ----------\n");
    sb.append("  AUDIO_RTP_HEADER_EXTENSIONS=").append(config.getAudioRtpHeaderExtensions())
      .append("  (order: audioLevel#absSendTime#transportCc)\n");
    // Each header extension is shown as ON/OFF next to the combined config value.
    sb.append("  audioLevel(ssrc-audio-level)=").append(config.isAudioRtpExtensionAudioLevelEnabled() ? "ON" : "OFF")
      .append("  absSendTime=").append(config.isAudioRtpExtensionAbsSendTimeEnabled() ? "ON" : "OFF")
      .append("  transportCc=").append(config.isAudioRtpExtensionTransportCcEnabled() ? "ON" : "OFF").append("\n");

    sb.append("\n  ---------- Data Channel ----------\n");
    sb.append("  AUDIO_DATA_CHANNEL_PING_INTERVAL_MS=").append(config.getAudioDataChannelPingIntervalMs()).append("ms\n");

    sb.append("\n  ---------- NetEq Jitter Buffer ----------\n");
    // fastAccelerate prints as 1 or 0, while the other jitter buffer values print as configured.
    sb.append("  postponeDecodeLevel=").append(config.getAudioJitterBufferPostponeDecodeLevel())
      .append("  fastAccelerate=").append(config.isAudioJitterBufferFastAccelerate() ? 1 : 0)
      .append("  maxPackets=").append(config.getAudioJitterBufferMaxPackets()).append("\n");
    sb.append("  minDelayMs=").append(config.getAudioJitterBufferMinDelayMs())
      .append("  maxDelayMs=").append(config.getAudioJitterBufferMaxDelayMs()).append("\n");

    sb.append("\n  ---------- Dynamic FEC ----------\n");
    final boolean dynamicFecEnabled = config.isAudioDynamicFecEnabled();
    sb.append("  AUDIO_DYNAMIC_FEC_ENABLE=").append(dynamicFecEnabled)
      .append(" (configured; field trial: WebRTC-Audio-DynamicFec)\n");
    // field trial 在进程初始化时已锁定；实际激活状态与当前配置不一致时，需要重启才能生效。
    if (fieldTrialActive != null && fieldTrialActive.booleanValue() != dynamicFecEnabled) {
      sb.append("  [WARN] field trial LOCKED at process init: effectiveActive=")
        .append(fieldTrialActive).append(" != configured=").append(dynamicFecEnabled)
        .append(" -> RESTART app for the config to take effect\n");
    }
    // Loss and RTT thresholds are listed only while Dynamic FEC is configured on.
    if (dynamicFecEnabled) {
      sb.append("  lossOnPercent=").append(config.getAudioDynamicFecLossOnPercent())
        .append("  lossOffPercent=").append(config.getAudioDynamicFecLossOffPercent())
        .append("  rttThresholdMs=").append(config.getAudioDynamicFecRttThresholdMs())
        .append(" (0=ignore RTT)\n");
    }

    // ---- 上行丢包模拟（TEST） ----
    // 显示的是配置值；field trial 需重启进程才能激活/关闭。
    sb.append("\n  ---------- Uplink Loss Sim (TEST) ----------\n");
    final boolean lossSim = config.isAudioUplinkLossSimEnabled();
    sb.append("  AUDIO_UPLINK_LOSS_SIM_ENABLE=").append(lossSim)
      .append(" (configured; field trial: WebRTC-Vodka-UplinkLossSim)\n");
    // The loss and burst values are listed only while the simulation is configured on.
    if (lossSim) {
      sb.append("  avgLossPercent=").append(config.getAudioUplinkLossSimLossPercent())
        .append("  avgBurstLength=").append(config.getAudioUplinkLossSimBurstLength())
        .append("  (Gilbert burst loss; 1=Bernoulli; needs process RESTART to (de)activate)\n");
    }

    sb.append("\n  ---------- ICE Connectivity Check ----------\n");
    // Nullable ICE values print default instead of null, through intOrDefault().
    sb.append("  receivingTimeoutMs=").append(config.getAudioIceConnectionReceivingTimeoutMs())
      .append("  unwritableTimeoutMs=").append(intOrDefault(config.getAudioIceUnwritableTimeoutMs()))
      .append("  unwritableMinChecks=").append(intOrDefault(config.getAudioIceUnwritableMinChecks())).append("\n");
    sb.append("  checkMinIntervalMs=").append(intOrDefault(config.getAudioIceCheckMinIntervalMs()))
      .append("  stunKeepaliveIntervalMs=").append(intOrDefault(config.getAudioIceStunCandidateKeepaliveIntervalMs()))
      .append("  stableWritablePingIntervalMs=").append(intOrDefault(config.getAudioIceStableWritableConnectionPingIntervalMs())).append("\n");
    // Each ICE policy prints as its name followed by its raw value in parentheses.
    sb.append("  bundlePolicy=").append(config.getAudioIceBundlePolicyName())
      .append("(").append(config.getAudioIceBundlePolicy()).append(")  ")
      .append("  candidateNetworkPolicy=").append(config.getAudioIceCandidateNetworkPolicyName())
      .append("(").append(config.getAudioIceCandidateNetworkPolicy()).append(")  ")
      .append("  continualGatheringPolicy=").append(config.getAudioIceContinualGatheringPolicyName())
      .append("(").append(config.getAudioIceContinualGatheringPolicy()).append(")\n");

    sb.append("\n  ---------- DTLS Handshake ----------\n");
    // The DTLS string prints as configured, followed by the field order it uses.
    sb.append("  AUDIO_DTLS_PARAM=").append(config.getAudioDtlsParams()).append("\n");
    sb.append("    order: minHandshakeTimeoutMs#maxHandshakeTimeoutMs")
      .append("#disabledHandshakeTimeoutMs#maxCachedClientHello\n");
    sb.append("    field trial: WebRTC-VodkaDtlsConfig\n");

    sb.append("\n  ---------- SDK ICE Recovery ----------\n");
    // Recovery values are printed as plain numbers with no null handling.
    sb.append("  disconnectedGraceMs=").append(config.getAudioIceDisconnectedGracePeriodMs())
      .append("  restartRecoveryTimeoutMs=").append(config.getAudioIceRestartRecoveryTimeoutMs())
      .append("  restartFailureRetryDelayMs=").append(config.getAudioIceRestartFailureRetryDelayMs())
      .append("  maxRestartAttempts=").append(config.getAudioIceMaxRestartAttempts()).append("\n");

    sb.append("\n  ---------- Audio Device ----------\n");
    final int openSLESMode = config.getAudioOpenSLESMode();
    final String[] modeNames = {"Java (AudioRecord+AudioTrack)", "Java Input + OpenSLES Output", "Full OpenSLES"};
    // Modes 0 to 2 have labels; any other value prints Unknown(n), for example Unknown(5).
    final String modeLabel = (openSLESMode >= 0 && openSLESMode < modeNames.length) ? modeNames[openSLESMode] : "Unknown(" + openSLESMode + ")";
    sb.append("  AUDIO_OPENSLES_MODE=").append(openSLESMode).append(" (").append(modeLabel).append(")\n");
    sb.append("  AUDIO_DEVICE_PERIODIC_STATS_ENABLE=").append(config.isAudioDevicePeriodicStatsEnable())
      .append(" (field trial: WebRTC-AudioDevicePeriodicStats)\n");
    sb.append("  AUDIO_TRACK_ATTRIBUTE_CACHE_ENABLE=").append(config.isAudioTrackAttributeCacheEnable())
      .append(" (Java AudioTrack usage switch cache)\n");
    // Performance mode is printed only for modes above 0, which are the ones whose labels include
    // OpenSLES.
    if (openSLESMode > 0) {
      sb.append("  AUDIO_OPENSLES_PERFORMANCE_MODE=")
        .append(VodkaNetConfigs.formatAudioOpenSLESPerformanceMode(config.getAudioOpenSLESPerformanceMode()))
        .append("\n");
    }
    // The requested and resolved sources come from setAudioRecordSource(), formatted by the
    // config's helper.
    sb.append("  AUDIO_RECORD_SOURCE=").append(VodkaNetConfigs.formatAudioRecordSource(audioRecordSource)).append("\n");
    sb.append("  Resolved AudioRecord source=").append(VodkaNetConfigs.formatAudioRecordSource(resolvedAudioRecordSource)).append("\n");
    sb.append("  AudioRecord source reason=").append(audioRecordSourceReason).append("\n");

    sb.append("\n  ---------- Stats Collection ----------\n");
    final int statsSkipThreshold = config.getStatsSkipMemberThreshold();
    // 0 is reported as always skipping, and any other value as skipping once the member count goes
    // above it.
    sb.append("  STATS_SKIP_MEMBER_THRESHOLD=").append(statsSkipThreshold)
      .append(statsSkipThreshold == 0 ? " (always skip getStats)" : " (skip getStats when members > " + statsSkipThreshold + ")")
      .append("\n");

    sb.append("\n  ---------- RTP Packet Diagnostics ----------\n");
    final boolean rtpPacketLogEnabled = config.isRtpPacketLogEnable();
    // Only the enable flag is shown, with wording that depends on it.
    sb.append("  RTP_PACKET_LOG_ENABLE=").append(rtpPacketLogEnabled)
      .append(rtpPacketLogEnabled ? " (WARNING sample every 1000ms per SEND/RECV direction)" : " (disabled, zero formatting cost)")
      .append("\n");

    sb.append("\n  ---------- Thread-Stall Watchdog ----------\n");
    final boolean threadWatchdogEnabled = config.isThreadWatchdogEnable();
    sb.append("  THREAD_WATCHDOG_ENABLE=").append(threadWatchdogEnabled)
      .append(threadWatchdogEnabled ? " (monitoring signaling/worker/network threads)" : " (disabled, zero cost)")
      .append("\n");
    // Watchdog timings are printed whether or not the watchdog is enabled.
    sb.append("  THREAD_WATCHDOG_PARAMS: heartbeat=").append(config.getThreadWatchdogHeartbeatMs()).append("ms")
      .append("  stallThreshold=").append(config.getThreadWatchdogStallThresholdMs()).append("ms")
      .append("  reDumpInterval=").append(config.getThreadWatchdogReDumpIntervalMs()).append("ms\n");
    sb.append("      (only emits on diagnostic/logging-enabled builds)\n");

    sb.append("\n  ---------- Encoder Queue Drop ----------\n");
    final boolean encoderQueueDropEnabled = config.isAudioEncoderQueueDropEnable();
    final int encoderQueueDropMaxLatencyMs = config.getAudioEncoderQueueDropMaxLatencyMs();
    sb.append("  AUDIO_ENCODER_QUEUE_DROP_ENABLE=").append(encoderQueueDropEnabled)
      .append(encoderQueueDropEnabled ? " (bounded backlog: drop oldest, keep newest within maxLatencyMs)" : " (disabled, unbounded PostTask, upstream default)")
      .append("\n");
    // maxLatencyMs / 10 approximates the number of retained 10 ms frames: 100 prints ~10, and 5
    // prints ~0.
    sb.append("  AUDIO_ENCODER_QUEUE_DROP_PARAMS: maxLatencyMs=").append(encoderQueueDropMaxLatencyMs)
      .append(" (~").append(encoderQueueDropMaxLatencyMs / 10).append(" newest 10ms frames retained)");
    if (!encoderQueueDropEnabled) {
      sb.append(" (not applied while ENABLE=false)");
    }
    sb.append("\n");

    sb.append("\n  ---------- Audio Heap Trim ----------\n");
    final boolean heapTrimEnabled = config.isAudioHeapTrimEnable();
    final int heapTrimIntervalMs = config.getAudioHeapTrimIntervalMs();
    sb.append("  AUDIO_HEAP_TRIM_ENABLE=").append(heapTrimEnabled)
      .append(heapTrimEnabled ? " (periodic + on-leave malloc_trim(0))" : " (disabled, no trim, zero cost)")
      .append("\n");
    sb.append("  AUDIO_HEAP_TRIM_PARAMS: intervalMs=").append(heapTrimIntervalMs);
    // Three-way wording: a disabled flag wins over the interval, an interval of 0 means no
    // periodic trim, and anything else prints the interval.
    if (!heapTrimEnabled) {
      sb.append(" (unused; ENABLE=false overrides)");
    } else if (heapTrimIntervalMs == 0) {
      sb.append(" (periodic off; still trims on leaveChannel)");
    } else {
      sb.append(" (periodic every ").append(heapTrimIntervalMs).append("ms; also trims on leaveChannel)");
    }
    sb.append("\n");
    // Called on every report with the enable flag. Its return code is labelled via
    // describeTrimMode(), and a return of 0 adds the warning below.
    final int purgeBackend = VodkaNativeDiagnostics.heapTrim(heapTrimEnabled);
    sb.append("  Native purge backend: ").append(VodkaNativeDiagnostics.describeTrimMode(purgeBackend));
    if (purgeBackend == 0) {
      sb.append("  [WARN] allocator rejects mallopt(M_PURGE) and bionic does not export malloc_trim; the trimmer is disabled entirely on this device");
    }
    sb.append("\n");
    sb.append("      (single trim typically 1~5ms; result=1 released pages, 0 nothing to release)\n");
    sb.append("      (cannot reclaim per-thread allocator state; only thread exit frees that)\n");

    sb.append("\n  ---------- WebRTC Logging ----------\n");
    final int webRtcLogSeverity = config.getAudioWebRtcLogSeverity();
    sb.append("  AUDIO_WEBRTC_LOG_SEVERITY=")
      .append(VodkaNetConfigs.formatWebRtcLogSeverity(webRtcLogSeverity));
    // 1 = INFO
    if (webRtcLogSeverity <= 1) {
      sb.append("  [WARN] very verbose, will churn through logMaxFileMb quickly");
    }
    sb.append("\n")
      .append("      (threshold for org.webrtc.Logging -> SDK file log; audio device lifecycle\n")
      .append("       calls are Logging.d, so they need INFO(1) to show up at all)\n")
      .append("      (locked in at the first PeerConnectionFactory.initialize(); changing it\n")
      .append("       later needs a process restart, same as field trials)\n");

    // The report ends with a closing rule and is returned as one string.
    sb.append("================================================\n");

    return sb.toString();
  }

  // ======================== Getters ========================

  public VodkaNetConfigs.AudioAecAlg getConfiguredAecAlg() {
    // Returns the requested value even when configureAec() chose a fallback.
    return configuredAecAlg;
  }

  public String getAec3ParamString() {
    // Returns empty rather than null, although this class only ever assigns a non-null string to
    // the field.
    return aec3Params != null ? aec3Params : "";
  }

  public boolean isHardwareAecActive() {
    // Set only when hardware AEC was requested and the platform canceler was available.
    return hardwareAecActive;
  }

  public boolean isHardwareNsActive() {
    return hardwareNsActive;
  }

  public boolean isAec3Active() {
    // Public so callers can tell whether the AEC3 parameter string is in use; AEC3_NEW counts as
    // AEC3.
    return effectiveAecAlg == VodkaNetConfigs.AudioAecAlg.AEC3 || effectiveAecAlg == VodkaNetConfigs.AudioAecAlg.AEC3_NEW;
  }

  private boolean isAecmActive() {
    return effectiveAecAlg == VodkaNetConfigs.AudioAecAlg.AECM;
  }

  private boolean isMicTouchEffective() {
    // True when the detector is requested in config and was reported supported by the last native
    // query; before configure() the support flag defaults to true.
    return config.isAudioGoogMicTouchDetector() && micTouchSupported;
  }

  private static MediaConstraints.KeyValuePair keyValueInt(String key, int value) {
    // Booleans and ints become separate constraint values, while boolToString() encodes 1/0 inside
    // '#'-joined parameter strings.
    return new MediaConstraints.KeyValuePair(key, String.valueOf(value));
  }

  private static MediaConstraints.KeyValuePair keyValueString(String key, String value) {
    return new MediaConstraints.KeyValuePair(key, value);
  }

  private static MediaConstraints.KeyValuePair keyValueBool(String key, boolean value) {
    return new MediaConstraints.KeyValuePair(key, String.valueOf(value));
  }

  /**
   * Joins each part's string form with '#': join(3, 0) gives 3#0, no parts give an empty string,
   * and a null part appears as null.
   */
  private static String join(Object... parts) {
    StringBuilder sb = new StringBuilder();
    for (Object part : parts) {
      if (sb.length() > 0) {
        sb.append('#');
      }
      sb.append(part);
    }
    return sb.toString();
  }

  private static String boolToString(boolean value) {
    // Parameter strings encode flags as 1/0, unlike the true/false constraint values.
    return value ? "1" : "0";
  }

  private static String intOrDefault(Integer value) {
    // Keeps null ICE values printable in the report as the word default.
    return value != null ? String.valueOf(value) : "default";
  }

  // ======================== Params strings ========================

  private String aecmParams() {
    // Format echoMode#delayBlocks, for example 3#0.
    return join(config.getAudioAecmEchoMode(), config.getAudioAecmDelayBlocks());
  }

  private String rnnoiseParams() {
    // Format vadGate#vadThreshold#attenuationGain#graceMs, with the gate as 1 or 0.
    return join(
      boolToString(config.isAudioGoogRnnNoiseSuppressionVadGateEnabled()),
      config.getAudioGoogRnnNoiseSuppressionVadThreshold(),
      config.getAudioGoogRnnNoiseSuppressionAttenuationGain(),
      config.getAudioGoogRnnNoiseSuppressionGraceMs()
    );
  }

  private String micTouchParams() {
    // Nine fields with no keys, so their positions carry the meaning: duckGain, holdMs, releaseMs,
    // RMS, ZCR, HF ratio, duckCutoffHz, sustainMs and periodicity threshold, the same order the
    // report prints them.
    return join(
      config.getAudioGoogMicTouchDetectorDuckGain(),
      config.getAudioGoogMicTouchDetectorHoldMs(),
      config.getAudioGoogMicTouchDetectorReleaseMs(),
      config.getAudioGoogMicTouchDetectorRmsThreshold(),
      config.getAudioGoogMicTouchDetectorZcrThreshold(),
      config.getAudioGoogMicTouchDetectorHfRatioThreshold(),
      config.getAudioGoogMicTouchDetectorDuckCutoffHz(),
      config.getAudioGoogMicTouchDetectorSustainMs(),
      config.getAudioGoogMicTouchDetectorPeriodicityThreshold()
    );
  }

  private String transientParams() {
    // Format attenuationGain#spikeRatio#holdFrames.
    return join(
            config.getAudioGoogTransientSuppressionAttenuationGain(),
            config.getAudioGoogTransientSuppressionSpikeRatio(),
            config.getAudioGoogTransientSuppressionHoldFrames()
    );
  }

  /**
   * Howling Suppressor 下发参数。
   * 顺序：{@code shiftHz#threshold#dampingGain#framesTrigger#dampingFrames#makeupGain#cutoffHz}。
   */
  private String howlingParams() {
    return join(
        config.getAudioGoogHowlingShiftHz(),
        config.getAudioGoogHowlingThreshold(),
        config.getAudioGoogHowlingDampingGain(),
        config.getAudioGoogHowlingFramesTrigger(),
        config.getAudioGoogHowlingDampingFrames(),
        config.getAudioGoogHowlingMakeupGain(),
        config.getAudioGoogHowlingCutoffHz()
    );
  }

  private String agc2Params() {
    // Two 1/0 flags (adaptive digital, input volume controller) followed by headroom, max gain,
    // initial gain, max gain change rate and max output noise level.
    return join(
            boolToString(config.isAudioGoogAutoGainControl2AdaptiveDigitalEnabled()),
            boolToString(config.isAudioGoogAutoGainControl2InputVolumeControllerEnabled()),
            config.getAudioGoogAutoGainControl2HeadroomDb(),
            config.getAudioGoogAutoGainControl2MaxGainDb(),
            config.getAudioGoogAutoGainControl2InitialGainDb(),
            config.getAudioGoogAutoGainControl2MaxGainChangeDbPerSec(),
            config.getAudioGoogAutoGainControl2MaxOutputNoiseLevelDbfs()
    );
  }

  private String captureLevelParams() {
    // Pre gain, post gain, the mic gain emulation flag as 1/0, and its initial level.
    return join(
            config.getAudioGoogCaptureLevelAdjustmentPreGainFactor(),
            config.getAudioGoogCaptureLevelAdjustmentPostGainFactor(),
            boolToString(config.isAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationEnabled()),
            config.getAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationInitialLevel()
    );
  }

  /**
   * 通道开关由 AEC/NS/AGC 决策结果或 config 开关决定，algorithm 参数由 config 注入。
   */
  private String speexDspParams() {
    // && binds tighter than ||, so SpeexDSP AEC is on either when it is the effective AEC, or when
    // the config flag is set and AEC is not NONE. For example, effective AEC3 with the flag on
    // still sends 1.
    final boolean enableSpeexAec = isSpeexDspAecActive()
        || effectiveAecAlg != VodkaNetConfigs.AudioAecAlg.NONE && config.isAudioGoogSpeexDspAecEnabled();
    // The NS and AGC channels have no NONE guard, so the config flag alone turns them on even when
    // the effective NS or AGC is NONE.
    final boolean enableSpeexNs = effectiveNsAlg == VodkaNetConfigs.AudioNsAlg.SPEEXDSP
        || config.isAudioGoogSpeexDspNsEnabled();
    final boolean enableSpeexAgc = effectiveAgcAlg == VodkaNetConfigs.AudioAgcAlg.SPEEXDSP
        || config.isAudioGoogSpeexDspAgcEnabled();

    // Output order is aec#ns#agc#nsSuppressDb#agcLevel#agcMaxGainDb#echoFilterMs, with the flags
    // as 1/0.
    return join(
            boolToString(enableSpeexAec),
            boolToString(enableSpeexNs),
            boolToString(enableSpeexAgc),
            config.getAudioGoogSpeexDspNsSuppressDb(),
            config.getAudioGoogSpeexDspAgcLevel(),
            config.getAudioGoogSpeexDspAgcMaxGainDb(),
            config.getAudioGoogSpeexDspEchoFilterMs()
    );
  }

  private boolean isSpeexDspAecActive() {
    return effectiveAecAlg == VodkaNetConfigs.AudioAecAlg.SPEEXDSP;
  }

  // ======================== Private: decisions ========================

  private void configureAec(JavaAudioDeviceModule.Builder builder) {
    // Per-run AEC state is reset first, so repeated configure() calls do not carry old fallbacks
    // or an old AEC3 string.
    hardwareAecActive = false;
    aec3Params        = "";
    aecmFallback      = false;
    speexDspFallback  = false;

    // Both capabilities are queried on every run, even when not requested, so the report's
    // capability line reflects this run.
    aecmSupported     = queryAecmSupported();
    speexDspSupported = querySpeexDspSupported();

    final boolean platformAecAvailable = AcousticEchoCanceler.isAvailable();
    Logger.tag("WebRTCAlgs").info("Platform AcousticEchoCanceler available=%s, requestedAEC=%s",
                                                                platformAecAvailable, configuredAecAlg);

    effectiveAecAlg = configuredAecAlg;
    // NONE returns before any AEC3 string is built, leaving aec3Params empty, and it only turns
    // hardware AEC off.
    if (effectiveAecAlg == VodkaNetConfigs.AudioAecAlg.NONE) {
      builder.setUseHardwareAcousticEchoCanceler(false);
      Logger.tag("WebRTCAlgs").info("AEC mode: NONE (all hardware/software AEC disabled)");
      return;
    }

    // Hardware AEC is used only if the platform reports a canceler. It is the only branch that
    // passes true to the builder.
    if (effectiveAecAlg == VodkaNetConfigs.AudioAecAlg.HARDWARE) {
      if (platformAecAvailable) {
        effectiveAecAlg = VodkaNetConfigs.AudioAecAlg.HARDWARE;
        builder.setUseHardwareAcousticEchoCanceler(true);
        hardwareAecActive = true;
        Logger.tag("WebRTCAlgs").info("AEC mode: Hardware AEC (forced)");
      } else {
        // When hardware AEC is requested but unavailable, it falls back to software AEC3. No
        // fallback flag covers this case, so only the log records it.
        applyAecAlg(builder, VodkaNetConfigs.AudioAecAlg.AEC3, "AEC mode: Hardware forced but unavailable, fallback to WebRTC AEC3");
      }
      return;
    } else if (effectiveAecAlg == VodkaNetConfigs.AudioAecAlg.AEC3) {
      applyAecAlg(builder, VodkaNetConfigs.AudioAecAlg.AEC3, "AEC mode: WebRTC AEC3 (forced)");
      return;
    } else if (effectiveAecAlg == VodkaNetConfigs.AudioAecAlg.AEC3_NEW) {
      applyAecAlg(builder, VodkaNetConfigs.AudioAecAlg.AEC3_NEW, "AEC mode: WebRTC AEC3_NEW (forced, low-end recommended params)");
      return;
    } else if (effectiveAecAlg == VodkaNetConfigs.AudioAecAlg.AECM) {
      // AECM without native support sets aecmFallback and resolves to AEC3, and the report shows
      // it that way.
      if (aecmSupported) {
        applyAecAlg(builder, VodkaNetConfigs.AudioAecAlg.AECM, "AEC mode: AECM (forced)");
      } else {
        aecmFallback = true;
        applyAecAlg(
                builder,
                VodkaNetConfigs.AudioAecAlg.AEC3,
                "AEC mode: AECM requested but not supported by current native build; fallback to WebRTC AEC3");
      }
      return;
    } else if (effectiveAecAlg == VodkaNetConfigs.AudioAecAlg.SPEEXDSP) {
      if (speexDspSupported) {
        effectiveAecAlg = VodkaNetConfigs.AudioAecAlg.SPEEXDSP;
        builder.setUseHardwareAcousticEchoCanceler(false);
        Logger.tag("WebRTCAlgs").info("AEC mode: SpeexDSP AEC (forced)");
      } else {
        speexDspFallback = true;
        applyAecAlg(builder, VodkaNetConfigs.AudioAecAlg.AEC3, "AEC mode: SpeexDSP requested but not supported by current native build; fallback to WebRTC AEC3");
      }
      return;
    } else {
      // Any other enum value falls back to AEC3.
      applyAecAlg(builder, VodkaNetConfigs.AudioAecAlg.AEC3, "AEC mode: invalid config, fallback to WebRTC AEC3");
      return;
    }
  }

  private void applyAecAlg(JavaAudioDeviceModule.Builder builder, VodkaNetConfigs.AudioAecAlg alg, String logMessage) {
    // effectiveAecAlg must be set before applyAec3Params(), which picks the AEC3_NEW map based on
    // it. Every software path also sends hardware AEC off to the builder.
    effectiveAecAlg = alg;
    applyAec3Params();
    builder.setUseHardwareAcousticEchoCanceler(false);
    Logger.tag("WebRTCAlgs").info("%s", logMessage);
  }

  private void applyAec3Params() {
    // Copied into a LinkedHashMap so that adding the cached key does not alter the config's map,
    // and entries keep the source map's iteration order. Every algorithm other than AEC3_NEW,
    // including AECM, uses the plain AEC3 map.
    final Map<String, String> params = new LinkedHashMap<>(
        effectiveAecAlg == VodkaNetConfigs.AudioAecAlg.AEC3_NEW
            ? config.getAudioGoogAEC3NewParams()
            : config.getAudioGoogAEC3Params()
    );
    // An existing key has its value replaced in place; otherwise the key is appended last. For
    // example, {a=1} with 120 cached becomes a=1#delay.default_delay=120.
    if (config.isAudioAec3LocalDelayCacheEnable() && cachedDelayBlocks != null) {
      params.put("delay.default_delay", String.valueOf(cachedDelayBlocks));
    }
    this.aec3Params = mapToParamString(params);
  }

  /**
   * Resolves AGC from config only; the builder is not involved.
   */
  private void configureAgc() {
    final VodkaNetConfigs.AudioAgcAlg configMode = config.getAudioAgcAlg();

    switch (configMode) {
      case AGC1:
        effectiveAgcAlg = VodkaNetConfigs.AudioAgcAlg.AGC1;
        Logger.tag("WebRTCAlgs").info("AGC mode: AGC v1");
        break;

      case AGC2:
        effectiveAgcAlg = VodkaNetConfigs.AudioAgcAlg.AGC2;
        Logger.tag("WebRTCAlgs").info("AGC mode: AGC2");
        break;

      case SPEEXDSP:
        // speexDspSupported here is the value just queried by configureNs().
        if (speexDspSupported) {
          effectiveAgcAlg = VodkaNetConfigs.AudioAgcAlg.SPEEXDSP;
          Logger.tag("WebRTCAlgs").info("AGC mode: SpeexDSP AGC");
        } else {
          effectiveAgcAlg = VodkaNetConfigs.AudioAgcAlg.AGC2;
          speexDspFallback = true;
          Logger.tag("WebRTCAlgs").info("AGC mode: SpeexDSP requested but not supported by current native build; fallback to AGC2");
        }
        break;

      case NONE:
        effectiveAgcAlg = VodkaNetConfigs.AudioAgcAlg.NONE;
        Logger.tag("WebRTCAlgs").info("AGC mode: NONE (disabled)");
        break;

      default:
        // Any other enum value falls back to AGC2.
        effectiveAgcAlg = VodkaNetConfigs.AudioAgcAlg.AGC2;
        Logger.tag("WebRTCAlgs").info("AGC mode: invalid config, fallback to AGC2");
        break;
    }
  }

  private void configureNs(JavaAudioDeviceModule.Builder builder) {
    hardwareNsActive = false;
    // Resets its own flags each run; speexDspFallback is left as configureAec() set it, so an
    // earlier AEC fallback stays visible.
    rnnoiseFallback = false;

    rnnoiseSupported = queryRnnoiseSupported();
    // SpeexDSP support is queried again, overwriting configureAec()'s result before configureAgc()
    // reads it.
    speexDspSupported = querySpeexDspSupported();

    final VodkaNetConfigs.AudioNsAlg configMode = config.getAudioNsAlg();

    switch (configMode) {
      case HARDWARE:
        // HARDWARE with an available platform suppressor is the only NS case that passes true to
        // the builder; every other branch explicitly passes false.
        if (NoiseSuppressor.isAvailable()) {
          effectiveNsAlg = VodkaNetConfigs.AudioNsAlg.HARDWARE;
          builder.setUseHardwareNoiseSuppressor(true);
          hardwareNsActive = true;
          Logger.tag("WebRTCAlgs").info("NS mode: Hardware NS (forced)");
        } else {
          effectiveNsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
          builder.setUseHardwareNoiseSuppressor(false);
          Logger.tag("WebRTCAlgs").info("NS mode: Hardware forced but unavailable, fallback to WebRTC NS");
        }
        break;

      case WEBRTC:
        effectiveNsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
        builder.setUseHardwareNoiseSuppressor(false);
        Logger.tag("WebRTCAlgs").info("NS mode: WebRTC Wiener NS");
        break;

      case RNNOISE:
        // The RNNoise, WebRTC+RNNoise and SpeexDSP requests each turn hardware NS off, then check
        // native support and fall back to WEBRTC with the matching fallback flag set.
        builder.setUseHardwareNoiseSuppressor(false);
        if (rnnoiseSupported) {
          effectiveNsAlg = VodkaNetConfigs.AudioNsAlg.RNNOISE;
          Logger.tag("WebRTCAlgs").info("NS mode: RNNoise");
        } else {
          effectiveNsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
          rnnoiseFallback = true;
          Logger.tag("WebRTCAlgs").info("NS mode: RNNoise requested but not supported by current native build; fallback to WebRTC NS");
        }
        break;

      case WEBRTC_RNNOISE:
        builder.setUseHardwareNoiseSuppressor(false);
        if (rnnoiseSupported) {
          effectiveNsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC_RNNOISE;
          Logger.tag("WebRTCAlgs").info("NS mode: WebRTC Wiener NS + RNNoise");
        } else {
          effectiveNsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
          rnnoiseFallback = true;
          Logger.tag("WebRTCAlgs").info("NS mode: WebRTC NS + RNNoise requested but RNNoise is not supported by current native build; fallback to WebRTC NS");
        }
        break;

      case SPEEXDSP:
        builder.setUseHardwareNoiseSuppressor(false);
        if (speexDspSupported) {
          effectiveNsAlg = VodkaNetConfigs.AudioNsAlg.SPEEXDSP;
          Logger.tag("WebRTCAlgs").info("NS mode: SpeexDSP NS");
        } else {
          effectiveNsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
          speexDspFallback = true;
          Logger.tag("WebRTCAlgs").info("NS mode: SpeexDSP requested but not supported by current native build; fallback to WebRTC NS");
        }
        break;

      case NONE:
        // NONE disables both hardware NS and, through buildConstraints(), the software NS flags.
        effectiveNsAlg = VodkaNetConfigs.AudioNsAlg.NONE;
        builder.setUseHardwareNoiseSuppressor(false);
        Logger.tag("WebRTCAlgs").info("NS mode: NONE (disabled)");
        break;

      default:
        // Any other enum value falls back to WebRTC NS.
        effectiveNsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
        builder.setUseHardwareNoiseSuppressor(false);
        Logger.tag("WebRTCAlgs").info("NS mode: invalid config, fallback to WebRTC NS");
        break;
    }
  }

  private void configureMicTouch() {
    micTouchFallback = false;
    // Support is queried even when the detector is off, so the value stays current for
    // isMicTouchEffective() and the report.
    micTouchSupported = queryMicTouchSupported();

    if (!config.isAudioGoogMicTouchDetector()) {
      return;
    }

    // The fallback flag is set only for a requested detector, so an unrequested one is never
    // reported as a fallback.
    if (!micTouchSupported) {
      micTouchFallback = true;
      Logger.tag("WebRTCAlgs").info("Mic Touch Detector requested but not supported by current native build; disabled");
    }
  }

  private void appendParamOverrides(StringBuilder sb) {
    if (aec3Params == null || aec3Params.isEmpty()) {
      return;
    }
    // Both strings are parsed with the same rules, so defaults and given values are compared after
    // trimming.
    final Map<String, String> defaults = parseParamString(VodkaAEC3Config.WEBRTC_DEFAULT_AUDIO_AEC3_PARAM);
    final Map<String, String> given    = parseParamString(aec3Params);
    boolean firstOverride = true;
    for (final Map.Entry<String, String> e : given.entrySet()) {
      final String key = e.getKey();
      final String val = e.getValue();
      // Keys missing from the default param string fall back to the built-in default table.
      final String def = defaults.containsKey(key) ? defaults.get(key) : defaultParamValue(key);
      // Parsed values are never null, so a key with no known default (def is null) always counts
      // as an override and prints default=?.
      if (val.equals(def)) {
        continue;
      }
      // The header is added lazily, so nothing is printed when every key matches its default.
      if (firstOverride) {
        sb.append("      aec3_param overrides vs default:\n");
        firstOverride = false;
      }
      // Keys without a description print only their default in the parentheses.
      final String desc     = describeParam(key);
      sb.append("        ").append(key)
        .append(" = ").append(val)
        .append("  (default=").append(def != null ? def : "?");
      if (desc != null) {
        sb.append(", ").append(desc);
      }
      sb.append(")\n");
    }
  }

  private void appendRnnoiseStatus(StringBuilder sb) {
    // Shared by the RNNoise and WebRTC+RNNoise report blocks, and prints the same four values
    // rnnoiseParams() sends.
    sb.append("        vad_gate=").append(config.isAudioGoogRnnNoiseSuppressionVadGateEnabled() ? "ON" : "OFF")
      .append("  vad_threshold=").append(config.getAudioGoogRnnNoiseSuppressionVadThreshold())
      .append("  attenuation_gain=").append(config.getAudioGoogRnnNoiseSuppressionAttenuationGain())
      .append("  grace_ms=").append(config.getAudioGoogRnnNoiseSuppressionGraceMs()).append("\n");
  }

  // ======================== Private: param string helpers ========================

  private static String mapToParamString(Map<String, String> map) {
    // Inverse of parseParamString(): {a=1, b=2} becomes a=1#b=2, and an empty map gives an empty
    // string.
    final StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : map.entrySet()) {
      if (sb.length() > 0) sb.append('#');
      sb.append(e.getKey()).append('=').append(e.getValue());
    }
    return sb.toString();
  }

  /**
   * 解析「key=val#key=val」成 Map；顺序稳定（{@link LinkedHashMap}）。
   */
  private static Map<String, String> parseParamString(String paramStr) {
    final Map<String, String> map = new LinkedHashMap<>();
    // A null or empty string gives an empty map, which callers treat as having no keys.
    if (paramStr == null || paramStr.isEmpty()) return map;
    // Pieces without '=' or starting with '=' are skipped, and keys and values are trimmed. For
    // example, a=1# b = 2#c#=3#a=4 gives {a=4, b=2}, with a keeping its first position.
    for (String pair : paramStr.split("#")) {
      final int eq = pair.indexOf('=');
      if (eq > 0) {
        map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
      }
    }
    return map;
  }

  /**
   * AEC3 key 的说明文字，用于 describePipeline 的 "overrides" 输出。
   */
  private static String describeParam(String key) {
    // Returns null for unlisted keys, and appendParamOverrides() then prints only the default.
    switch (key) {
      case "delay.use_external_delay_estimator":         return "external delay estimator, skips MatchedFilter to save ~18% CPU";
      case "delay.detect_pre_echo":                      return "detect pre-echo (echo path early leakage)";
      case "delay.default_delay":                        return "initial delay guess (block)";
      case "delay.down_sampling_factor":                 return "delay estimation down-sampling factor";
      case "delay.num_filters":                          return "number of delay candidate filters, larger = wider search but higher CPU";
      case "delay.delay_headroom_samples":               return "delay headroom (sample)";
      case "delay.delay_estimate_smoothing":             return "delay estimate smoothing coefficient";
      case "delay.delay_candidate_detection_threshold":  return "delay detection threshold, lower = more sensitive";
      case "delay.fixed_capture_delay_samples":          return "fixed capture-side delay (sample), >0 artificially delays capture";
      case "filter.coarse.rate":                         return "coarse filter update rate";
      case "filter.coarse.length_blocks":                return "coarse filter length (block)";
      case "filter.refined.length_blocks":               return "refined filter length (block), each block = 4ms";
      case "suppressor.normal_tuning.mask_hf.enr_suppress":     return "high-freq ENR suppression threshold, suppress when exceeded";
      case "suppressor.normal_tuning.mask_hf.enr_transparent":  return "high-freq ENR transparent threshold, no suppression below this";
      case "suppressor.normal_tuning.mask_lf.enr_suppress":     return "low-freq ENR suppression threshold, suppress when exceeded";
      case "suppressor.normal_tuning.mask_lf.enr_transparent":  return "low-freq ENR transparent threshold, no suppression below this";
      case "ep_strength.default_len":                    return "echo path length estimate";
      case "ep_strength.default_gain":                   return "echo path gain, smaller = assumes stronger echo, more aggressive suppression";
      default:                                           return null;
    }
  }

  /** 默认参数串里没有的 AEC3 key 的默认值；未知 key 返回 null。 */
  private static String defaultParamValue(String key) {
    // Consulted only for keys absent from the default AEC3 parameter string; unknown keys return
    // null and print as default=?.
    switch (key) {
      case "suppressor.normal_tuning.mask_hf.enr_suppress":     return "0.1";
      case "suppressor.normal_tuning.mask_hf.enr_transparent":  return "0.07";
      case "suppressor.normal_tuning.mask_lf.enr_suppress":     return "0.4";
      case "suppressor.normal_tuning.mask_lf.enr_transparent":  return "0.1";
      case "ep_strength.default_len":                    return "0.83";
      case "ep_strength.default_gain":                   return "1.0";
      default:                                           return null;
    }
  }

  /**
   * A missing native symbol (UnsatisfiedLinkError) or a runtime failure is logged and treated as
   * unsupported, which sends configureAec() down its AEC3 fallback.
   */
  private boolean queryAecmSupported() {
    try {
      return PeerConnectionFactory.isAecmSupported();
    } catch (RuntimeException | UnsatisfiedLinkError ex) {
      Logger.tag("WebRTCAlgs").warn(ex, "Failed to query AECM native support");
      return false;
    }
  }

  /**
   * Same failure handling; false makes isMicTouchEffective() false and sets the fallback flag if
   * the detector was requested.
   */
  private boolean queryMicTouchSupported() {
    try {
      return PeerConnectionFactory.isMicTouchDetectorSupported();
    } catch (RuntimeException | UnsatisfiedLinkError ex) {
      Logger.tag("WebRTCAlgs").warn(ex, "Failed to query Mic Touch Detector native support");
      return false;
    }
  }

  /**
   * Same failure handling; false turns an RNNoise request into WebRTC NS with rnnoiseFallback set.
   */
  private boolean queryRnnoiseSupported() {
    try {
      return PeerConnectionFactory.isRnnNoiseSuppressionSupported();
    } catch (RuntimeException | UnsatisfiedLinkError ex) {
      Logger.tag("WebRTCAlgs").warn(ex, "Failed to query RNNoise native support");
      return false;
    }
  }

  /**
   * Same failure handling. It is called from both configureAec() and configureNs(), and the later
   * result is the one configureAgc() uses.
   */
  private boolean querySpeexDspSupported() {
    try {
      return PeerConnectionFactory.isSpeexDspSupported();
    } catch (RuntimeException | UnsatisfiedLinkError ex) {
      Logger.tag("WebRTCAlgs").warn(ex, "Failed to query SpeexDSP native support");
      return false;
    }
  }
}
