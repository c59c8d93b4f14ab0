/*
 * Checks the font file path: a temp file is created and filled from a stream, then
 * fetchFontBuffers maps each readable URI to a buffer of the file's bytes. Two FontInfo entries
 * sharing one URI yield one map entry, and a URI that cannot be opened is left out. So three
 * entries give a map of size one.
 */
package app.font;

import android.content.Context;
import android.net.Uri;

import androidx.core.provider.FontsContractCompat.FontInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TypefaceCompatUtilTest {
    @Test
    public void fontFileIsCopiedAndMappedOncePerUri() {
        Context context = RuntimeEnvironment.getApplication();
        File file = TypefaceCompatUtil.createTempFontFile(context);
        // copyStreamToFile reports a completed copy with true.
        assertTrue(TypefaceCompatUtil.copyStreamToFile(file, new ByteArrayInputStream("glyphs".getBytes())));
        Uri uri = Uri.fromFile(file);
        Map buffers = TypefaceCompatUtil.fetchFontBuffers(context, new FontInfo[] {
                new FontInfo(uri, 0, 400, false, 0),
                new FontInfo(uri, 0, 700, true, 0),
                new FontInfo(Uri.parse("content://fonts/missing"), 0, 400, false, 1)}, null);
        assertEquals(1, buffers.size());
        // The buffer is read from its position to its limit, which must hold exactly the six bytes
        // copied in.
        ByteBuffer buffer = (ByteBuffer) buffers.get(uri);
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        assertEquals("glyphs", new String(bytes));
    }
}
