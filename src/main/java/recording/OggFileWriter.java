/*
 * Builds each page in memory and writes it through one buffered stream: the constructor emits both
 * header pages, writePacket adds audio pages, and close ends the stream. The sequence number, the
 * last granule and the ended flag persist between calls, so pages go out in call order and nothing
 * follows an end-of-stream page.
 */
package recording;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Writes an Ogg Opus file (RFC 7845): an OpusHead page, an OpusTags page, then one page per Opus packet, the last
 * page flagged end-of-stream. Granule positions arrive counted at the input rate and are stored at 48 kHz.
 */
public class OggFileWriter implements Closeable {
    /**
     * Lookup table for the Ogg page checksum: CRC-32 with polynomial 0x04c11db7, processed MSB
     * first, unreflected, with no final XOR.
     */
    private static final int[] CRC = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int j = 0; j < 8; j++) r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04c11db7 : r << 1;
            CRC[i] = r;
        }
    }

    private final OutputStream out;
    private final int sampleRate;
    private final int serial = (int) System.nanoTime();
    private int sequence;
    private long granule;
    private boolean ended;
    private boolean closed;

    public OggFileWriter(File file, int channelCount, int sampleRate, int bufferSeconds) throws IOException {
        this.sampleRate = sampleRate;
        // Math.max keeps the buffer at 8192 bytes or more, because BufferedOutputStream rejects a
        // size of zero or less.
        out = new BufferedOutputStream(new FileOutputStream(file), Math.max(1, bufferSeconds) * 8192);
        ByteBuffer head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        head.put("OpusHead".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) channelCount)
                .putShort((short) 0).putInt(sampleRate).putShort((short) 0).put((byte) 0);
        writePage(head.array(), 0, 0x02);
        byte[] vendor = "vodka".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer tags = ByteBuffer.allocate(16 + vendor.length + 4).order(ByteOrder.LITTLE_ENDIAN);
        tags.put("OpusTags".getBytes(StandardCharsets.US_ASCII)).putInt(vendor.length).put(vendor).putInt(0);
        writePage(tags.array(), 0, 0);
    }

    /** Writes one packet on its own page; granulePosition counts samples per channel at the input rate. */
    public void writePacket(byte[] opus, int granulePosition, boolean eos) throws IOException {
        if (ended) throw new IOException("stream already ended");
        // For example, 3200 samples at 16000 Hz become 9600; the long cast keeps the
        // multiplication from overflowing int.
        granule = (long) granulePosition * 48000 / sampleRate;
        writePage(opus, granule, eos ? 0x04 : 0);
        ended = eos;
    }

    private void writePage(byte[] packet, long granule, int flags) throws IOException {
        // Lacing uses one 255 value for each full 255-byte run, then the remainder, so a 510-byte
        // packet gets 255, 255, 0.
        int segments = packet.length / 255 + 1;
        ByteBuffer page = ByteBuffer.allocate(27 + segments + packet.length).order(ByteOrder.LITTLE_ENDIAN);
        page.put("OggS".getBytes(StandardCharsets.US_ASCII)).put((byte) 0).put((byte) flags).putLong(granule)
                .putInt(serial).putInt(sequence++).putInt(0).put((byte) segments);
        for (int i = 1; i < segments; i++) page.put((byte) 255);
        page.put((byte) (packet.length % 255)).put(packet);
        byte[] bytes = page.array();
        // The checksum covers the page while its CRC field is still zero; putInt writes into the
        // backing array, so the bytes written out include the checksum.
        int crc = 0;
        for (byte b : bytes) crc = (crc << 8) ^ CRC[((crc >>> 24) ^ b) & 0xff];
        page.putInt(22, crc);
        out.write(bytes);
    }

    /** Ends the stream with an empty end-of-stream page if no packet did, and closes the file. */
    @Override
    public void close() throws IOException {
        if (closed) return;
        closed = true;
        try {
            // The finally closes the file even when this last page fails.
            if (!ended) writePage(new byte[0], granule, 0x04);
        } finally {
            out.close();
        }
    }
}
