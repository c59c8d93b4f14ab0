package app.font;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.util.Log;

import java.util.Collections;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import androidx.core.provider.FontsContractCompat;

public abstract class TypefaceCompatUtil {

    /**
     * Returns null when the provider gives no descriptor or on any IOException. The mapping stays
     * usable after the channel and descriptor are closed.
     */
    public static ByteBuffer mmap(Context context, CancellationSignal cancellationSignal, Uri uri) {
        final ContentResolver resolver = context.getContentResolver();
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r", cancellationSignal)) {
            if (pfd == null) {
                return null;
            }
            try (FileInputStream fis = new FileInputStream(pfd.getFileDescriptor())) {
                final FileChannel channel = fis.getChannel();
                final long size = channel.size();
                return channel.map(
                        FileChannel.MapMode.READ_ONLY, 0, size);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Create mmap-ed ByteBuffer for a font file.
     */
    private static ByteBuffer mmap(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            final FileChannel channel = fis.getChannel();
            final long size = channel.size();
            return channel.map(
                    FileChannel.MapMode.READ_ONLY, 0, size);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Create mmap-ed ByteBuffer for a resource file.
     */
    public static ByteBuffer mmap(Context context, Resources resources, int id) {
        final File tmpFile = createTempFontFile(context);
        if (tmpFile == null) {
            return null;
        }

        try {
            if (!copyResourceToFile(tmpFile, resources, id)) {
                return null;
            }
            return mmap(tmpFile);
        } finally {
            // The file has been unlinked, so the space will be reclaimed
            // once mmap isn't referenced anymore.
            tmpFile.delete();
        }
    }

    /**
     * Create unlinked temporary file
     */
    public static File createTempFontFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }

        // The pid and tid in the name keep concurrent threads and processes from racing for the
        // same names.
        String prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";

        // createNewFile returns false for an existing file, so the next suffix is tried. After 100
        // misses, or with no cache dir, null is returned.
        for (int i = 0; i < 100; ++i) {
            File file = new File(cacheDir, prefix + i);

            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException e) {
                // If file is failed to create, go back around again.
                continue;
            }
        }

        return null;
    }

    /**
     * Copies the content of a raw resource to the given file.
     *
     * @param file A file to copy the resource to.
     * @param resources The resource to copy.
     * @param id The resource id of the font to copy.
     */
    public static boolean copyResourceToFile(File file, Resources resources, int id) {
        // If openRawResource throws, is stays null, and closeQuietly accepts null.
        InputStream is = null;
        try {
            is = resources.openRawResource(id);
            return copyStreamToFile(file, is);
        } finally {
            TypefaceCompatUtil.closeQuietly(is);
        }
    }

    /**
     * Copies the content of the given input stream to the given file.
     *
     * @param outFile A file to copy the content to.
     * @param is The input stream.
     *
     * @return {@code true} if copying content is succeeded, {@code false} otherwise.
     */
    public static boolean copyStreamToFile(File outFile, InputStream is) {
        // Disk writes are allowed for the copy. The old policy is restored in finally, on failure
        // as well as on success.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream os = null;
        try {
            // false truncates anything already in the file, so a reused file never keeps stale
            // tail bytes.
            os = new FileOutputStream(outFile, false);
            byte[] buffer = new byte[1024];
            int readLen;
            while ((readLen = is.read(buffer)) != -1) {
                // Only readLen bytes are written, because the last read may fill the buffer only
                // partly.
                os.write(buffer, 0, readLen);
            }
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: "
                    + e.getMessage());
            return false;
        } finally {
            closeQuietly(os);
            StrictMode.setThreadPolicy(oldPolicy);
        }

        // The input stream is left open; closing it is the caller's job.
        return true;
    }

    /**
     * Closes the given Closeable. Suppresses any IO exceptions.
     *
     * @param closeable The Closeable to close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore the exception
            }
        }
    }

    /**
     * Creates mmap-ed font buffers from list of font info.
     */
    public static Map fetchFontBuffers(
            Context context, FontsContractCompat.FontInfo[] fonts, CancellationSignal cancellationSignal) {

        Map uriBuffers = new HashMap<>();
        for (final FontsContractCompat.FontInfo font : fonts) {
            // Entries with a nonzero result code get no buffer at all.
            if (font.getResultCode() != 0) {
                continue;
            }

            final Uri uri = font.getUri();

            // Fonts sharing a URI share one mapping. A failed mapping is stored as null and is not
            // retried for later entries with the same URI.
            if (!uriBuffers.containsKey(uri)) {
                uriBuffers.put(uri, mmap(context, cancellationSignal, uri));
            }
        }
        return Collections.unmodifiableMap(uriBuffers);
    }

}
