/*
 * Keeps a native ring buffer of recent PCM running on a JavaAudioDeviceModule and, on request,
 * copies it out, encodes it to Opus frame by frame and writes an OGG file inside a TaskRunner
 * task. enableRecording must run before exportLastRecording, which otherwise reports failure;
 * stopRecording turns buffering off, and after release the object stays disabled. Encoder settings
 * and buffer length are read from the configs once, in the constructor. Every outcome, including
 * early rejection, goes through ExportCallback.onExportFinished, with false and a null file on
 * failure.
 */
package app.audio;

import recording.ExportCallback;
import recording.OggFileWriter;

import util.TaskRunner;

import android.content.Context;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.Logger;

import org.webrtc.BuiltinAudioOpusEncoder;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Exports the audio cached by the native ring buffer as an OGG-Opus file.
 */
public class AudioStreamProcessor {

    private final Context context;

    private final JavaAudioDeviceModule audioDeviceModule;


    private final int sampleRate;
    private final int channelCount;
    private final int frameSizeMs;
    private final int opusComplexity;
    private final int bitRate;

    private final int bufferSeconds;


    /**
     * Set once by release; enableRecording and exportLastRecording both check it and do nothing
     * afterwards.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);

    /** 标志录音是否已启动 */
    private volatile boolean isRecording = false;

    // --------------------------------------------------------
    //  Constructor
    // --------------------------------------------------------

    public AudioStreamProcessor(
            Context context,
            JavaAudioDeviceModule audioDeviceModule,
            VodkaNetConfigs vodkaNetConfigs) {

        // Only the module is checked; a null context surfaces later as an exception inside
        // exportLastRecording, which reports it as a failed export.
        if (audioDeviceModule == null) {
            throw new IllegalArgumentException("audioDeviceModule is null");
        }

        this.context = context;
        this.audioDeviceModule = audioDeviceModule;

        sampleRate = vodkaNetConfigs.getAudioOpusSampleRate();
        channelCount = vodkaNetConfigs.getAudioChannelCount();
        frameSizeMs = vodkaNetConfigs.getAudioFrameSizeMs();
        opusComplexity = vodkaNetConfigs.getAudioOpusComplexity();
        bitRate = vodkaNetConfigs.getAudioBitRate();
        // Divides the configured duration by 1000, rounding down, with a floor of 1: 2500 gives 2,
        // and 500 gives 0, raised to 1.
        bufferSeconds = Math.max(1, vodkaNetConfigs.getAudioBufferDuration() / 1000);

    }

    private File createExportDirectory() {
        File baseDir = context.getExternalFilesDir(null);
        if (baseDir == null) {
            baseDir = context.getFilesDir();
        }
        if (baseDir == null) {
            Logger.tag("AudioStreamProcessor").warn("Cannot create audio export directory because base dir is null");
            return null;
        }

        File dir = new File(baseDir, "audio_records");
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.tag("AudioStreamProcessor").warn("Failed to create directory: %s", dir.getAbsolutePath());
        }
        return dir;
    }

    /**
     * One non-zero byte anywhere makes the data non-silent; null and empty count as silent.
     */
    private boolean isSilent(byte[] pcm) {
        if (pcm == null || pcm.length == 0) {
            return true;
        }
        for (byte b : pcm) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 启动异步 OGG-Opus 导出任务
     *
     * @param exportData 已经 native 返回的原始 PCM（16bit）
     * @param outputFile 导出的 .ogg 文件路径
     * @param callback   成功/失败回调
     */
    private void startExport(byte[] exportData,
                             File outputFile,
                             ExportCallback callback) {
        int dataLen = exportData == null ? 0 : exportData.length;
        Logger.tag("AudioStreamProcessor")
                .debug("startAudioProcessingTaskWithEasyOpus exportData.length=%d outputFile=%s", dataLen, outputFile);

        // Empty data or a missing file is rejected before any task is queued.
        if (dataLen == 0 || outputFile == null) {
            if (callback != null) callback.onExportFinished(false, null);
            return;
        }

        TaskRunner.execute(() -> {
            BuiltinAudioOpusEncoder encoder = null;
            OggFileWriter oggFileWriter = null;
            try {
                encoder = new BuiltinAudioOpusEncoder(frameSizeMs, -1, sampleRate, channelCount, 0,
                        opusComplexity, bitRate);
                oggFileWriter = new OggFileWriter(
                        outputFile, channelCount, sampleRate, bufferSeconds);

                // Example: 48000 Hz and 20 ms give 960 samples per channel; with 2 channels of
                // 16-bit samples a frame is 960 * 2 * 2 = 3840 bytes.
                int samplesPerChannelPerFrame = sampleRate * frameSizeMs / 1000;
                int pcmFrameBytes = samplesPerChannelPerFrame * channelCount * 2;
                byte[] pcmFrame = new byte[pcmFrameBytes];

                int granulePosition = 0;
                int remaining;
                // Offset advances by the bytes actually copied, so the loop ends after the last,
                // possibly partial, chunk.
                for (int offset = 0; offset < exportData.length; offset += remaining) {
                    remaining = Math.min(pcmFrameBytes, exportData.length - offset);
                    System.arraycopy(exportData, offset, pcmFrame, 0, remaining);
                    // The last chunk is padded with zeros so no bytes from the previous frame are
                    // encoded: 10000 bytes with 3840-byte frames gives two full frames and a
                    // 2320-byte chunk padded with 1520 zeros.
                    if (remaining < pcmFrameBytes) {
                        Arrays.fill(pcmFrame, remaining, pcmFrameBytes, (byte) 0);
                    }

                    // Counts per-channel samples, padding included, and advances even when the
                    // encoder returns no packet.
                    granulePosition += samplesPerChannelPerFrame;
                    boolean eos = offset + remaining >= exportData.length;
                    byte[] opusPacket = encoder.encode(pcmFrame);
                    if (opusPacket != null) {
                        oggFileWriter.writePacket(opusPacket, granulePosition, eos);
                    }
                }

                // Closed before the success callback so the file is complete when handed over.
                oggFileWriter.close();
                if (callback != null) {
                    callback.onExportFinished(true, outputFile);
                }
            } catch (Exception | UnsatisfiedLinkError e) {
                // UnsatisfiedLinkError is caught too, as native encoder code may fail to link; the
                // writer's own close errors are swallowed so the failure callback still runs.
                Logger.tag("AudioStreamProcessor").error(e, "Failed to export processed audio");
                if (oggFileWriter != null) {
                    try {
                        oggFileWriter.close();
                    } catch (Exception ignored) {
                    }
                }
                if (callback != null) {
                    callback.onExportFinished(false, null);
                }
            } finally {
                // Runs on success and failure; disposal errors are only logged and cannot replace
                // the callback already sent.
                if (encoder != null) {
                    try {
                        encoder.dispose();
                    } catch (RuntimeException | UnsatisfiedLinkError e) {
                        Logger.tag("AudioStreamProcessor").error(e, "Failed to dispose opus encoder");
                    }
                }
            }
        });
    }

    public void exportLastRecording(ExportCallback callback) {
        try {
            if (released.get() || !isRecording) {
                if (callback != null) {
                    callback.onExportFinished(false, null);
                }
                return;
            }

            // Sizes the buffer from the native cache first; the copy may return fewer bytes, and
            // only exportSize bytes are used.
            int requiredSize = audioDeviceModule.getCachedPcmSize();
            if (requiredSize <= 0) {
                if (callback != null) {
                    callback.onExportFinished(false, null);
                }
                return;
            }

            java.nio.ByteBuffer exportBuffer = java.nio.ByteBuffer.allocateDirect(requiredSize);
            int exportSize = audioDeviceModule.exportCachedPcm(exportBuffer);
            if (exportSize <= 0) {
                if (callback != null) {
                    callback.onExportFinished(false, null);
                }
                return;
            }

            byte[] pcmCopy = new byte[exportSize];

            // Position and limit are set explicitly so get reads exactly the exported bytes from
            // the start, whatever position the native side left.
            exportBuffer.position(0);
            exportBuffer.limit(exportSize);
            exportBuffer.get(pcmCopy);

            if (isSilent(pcmCopy)) {
                Logger.tag("AudioStreamProcessor").info("Skip audio export because cached PCM is empty.");
                if (callback != null) {
                    callback.onExportFinished(false, null);
                }
                return;
            }

            // The stamp has one-second resolution; a later export in the same second takes the next
            // free numbered name, claimed here so two background writers never share a file.
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            File exportDir = createExportDirectory();
            if (exportDir == null) {
                if (callback != null) {
                    callback.onExportFinished(false, null);
                }
                return;
            }

            File newFile = new File(exportDir, "memory_export_" + stamp + ".ogg");
            // createNewFile checks and claims a name in one step, so a taken name moves on to
            // memory_export_<stamp>_1.ogg, then _2, until one is created.
            for (int n = 1; !newFile.createNewFile(); n++) {
                newFile = new File(exportDir, "memory_export_" + stamp + "_" + n + ".ogg");
            }

            startExport(pcmCopy, newFile, callback);
        } catch (Exception e) {
            // Any exception here, including an IOException from createNewFile, becomes a failure
            // callback.
            Logger.tag("AudioStreamProcessor").error(e, "getLastRecordedFile failed");
            if (callback != null) {
                callback.onExportFinished(false, null);
            }
        }
    }

    /**
     * 启用 native ring buffer，持续缓存最近的音频。
     */
    public void enableRecording() {
        if (released.get()) {
            return;
        }
        audioDeviceModule.enableReportCacheRecording(bufferSeconds);
        // Set only after the native call returns, so if enabling throws the flag stays false and
        // exports are refused.
        isRecording = true;

        Logger.tag("AudioStreamProcessor")
                .debug("AudioStreamProcessor init: native ring buffer enabled for %d s", bufferSeconds);
    }

    /**
     * 停止 native 缓存录音
     */
    public void stopRecording() {
        Logger.tag("AudioStreamProcessor").debug("release()");
        // Cleared first so exports are turned away even if disabling the native cache throws; that
        // RuntimeException is logged, not rethrown.
        isRecording = false;

        try {
            audioDeviceModule.disableReportCacheRecording();
        } catch (RuntimeException e) {
            Logger.tag("AudioStreamProcessor").error(e, "Failed to disable native report cache");
        }
    }


    /**
     * 释放资源
     */
    public void release() {

        // compareAndSet lets only the first call, from any thread, stop recording.
        if (!released.compareAndSet(false, true)) {
            return;
        }


        stopRecording();


    }

}
