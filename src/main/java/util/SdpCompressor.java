/*
 * Converts between SDP text and the protocol's RTCSessionDescription: compress sets the compressed
 * flag to match what it did, and extractSdp reads that flag to decide whether to inflate. The flag
 * and the Base64 zlib encoding therefore always travel together.
 */
package util;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import protocommon.Common;

/** Packs an SDP into the protocol's session description: as it is, or deflated and Base64-encoded when compressed. */
public final class SdpCompressor {
    private SdpCompressor() {
    }

    public static Common.RTCSessionDescription compress(Common.EVoiceService.SDP type, String sdp, boolean useCompression) {
        String text = sdp == null ? "" : sdp;
        if (useCompression) {
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
            deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer));
            deflater.end();
            text = Base64.getEncoder().encodeToString(out.toByteArray());
        }
        return Common.RTCSessionDescription.newBuilder().setType(type).setSdp(text).setSdpIsCompressed(useCompression).build();
    }

    /** The plain SDP of a description; null for null or for a compressed SDP that can't be unpacked. */
    public static String extractSdp(Common.RTCSessionDescription description) {
        if (description == null) return null;
        if (!description.getSdpIsCompressed()) return description.getSdp();
        try {
            Inflater inflater = new Inflater();
            // Invalid Base64 throws IllegalArgumentException, which is caught below as a failed
            // unpack.
            inflater.setInput(Base64.getDecoder().decode(description.getSdp()));
            ByteString.Output out = ByteString.newOutput();
            byte[] buffer = new byte[4096];
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // No output while the inflater still needs input means the data stopped before the
                // zlib stream ended, so the SDP counts as unpackable.
                if (n == 0 && inflater.needsInput()) return null;
                out.write(buffer, 0, n);
            }
            inflater.end();
            return out.toByteString().toStringUtf8();
        } catch (IllegalArgumentException | DataFormatException e) {
            return null;
        }
    }
}
