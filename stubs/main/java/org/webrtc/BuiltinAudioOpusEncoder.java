// Stand-in for the WebRTC fork's org.webrtc.BuiltinAudioOpusEncoder (native Opus). It frames its input as Opus
// packets without compressing it: each packet is a TOC byte (CELT, the frame's size and channel count, one frame)
// followed by nothing for a silent frame (an Opus DTX frame) or by the frame's 8-bit mu-law samples otherwise.
package org.webrtc;

public class BuiltinAudioOpusEncoder {
    private final int frameSizeMs;
    private final int channels;
    private boolean disposed;

    public BuiltinAudioOpusEncoder(int frameSizeMs, int application, int sampleRate, int channels, int vbr,
                                   int complexity, int bitRate) {
        if (frameSizeMs != 10 && frameSizeMs != 20) throw new IllegalArgumentException("frame size " + frameSizeMs);
        this.frameSizeMs = frameSizeMs;
        this.channels = channels;
    }

    /** One packet for one frame of 16-bit little-endian PCM. */
    public byte[] encode(byte[] pcm) {
        if (disposed) throw new IllegalStateException("encoder disposed");
        // Samples past 1274 are dropped to keep the packet within Opus's 1275-byte frame limit,
        // whereas a real Opus encoder codes the whole frame: 20 ms of 48 kHz stereo is 1920
        // samples, and only 1274 are kept here.
        int samples = Math.min(pcm.length / 2, 1275 - 1);
        boolean silent = true;
        for (byte b : pcm) silent &= b == 0;
        byte[] packet = new byte[silent ? 1 : 1 + samples];
        // CELT fullband: config 30 is 10 ms, 31 is 20 ms; bit 2 = stereo; code 0 = one frame.
        packet[0] = (byte) (((frameSizeMs == 10 ? 30 : 31) << 3) | (channels == 2 ? 4 : 0));
        for (int i = 1; i < packet.length; i++) packet[i] = muLaw((short) ((pcm[2 * (i - 1)] & 0xff) | (pcm[2 * (i - 1) + 1] << 8)));
        return packet;
    }

    private static byte muLaw(short sample) {
        int sign = sample < 0 ? 0x80 : 0;
        int magnitude = Math.min(Math.abs((int) sample), 32635) + 0x84;
        int exponent = 7;
        for (int mask = 0x4000; (magnitude & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
        return (byte) ~(sign | (exponent << 4) | ((magnitude >> (exponent + 3)) & 0x0f));
    }

    public void dispose() {
        disposed = true;
    }
}
