/*
 * Base for building Typeface objects: subclasses supply createFromFontInfo and
 * createFromFontFamily, while the shared helpers load a font by copying its bytes from a raw
 * resource or a stream into a temporary cache file, loading it with Typeface.createFromFile and
 * deleting the file afterwards. findBestFont picks, among FontInfo entries, the one nearest a
 * requested bold and italic style. Load failures in the file-based helpers yield null for the
 * caller to handle.
 */
package app.font;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.provider.FontsContractCompat;

abstract class TypefaceCompatBase {

    private ConcurrentHashMap mCache = new ConcurrentHashMap<>();

    public abstract Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal,
            FontsContractCompat.FontInfo[] fonts, int style);

    public abstract Typeface createFromFontFamily(Context context, FontResourcesParserCompat.FamilyResourceEntry fontFamily,
            Resources resources, int style);

    public Typeface createFromFontInfoWithFallback(Context context, CancellationSignal cancellationSignal,
            List fonts, int style) {
        // The base version always throws; a subclass must override it to support this call.
        throw new IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+");
    }

    public Typeface createFromResourcesFontFile(Context context, Resources resources, int id, String path,
            int style) {

        // With no free temp file in the cache directory, no typeface can be made and null is
        // returned.
        File tempFile = TypefaceCompatUtil.createTempFontFile(context);
        if (tempFile == null) {
            return null;
        }

        try {
            if (!TypefaceCompatUtil.copyResourceToFile(tempFile, resources, id)) {
                return null;
            }

            return Typeface.createFromFile(tempFile.getPath());
        } catch (RuntimeException e) {
            // Typeface.createFromFile throws when the font cannot be loaded; the caller
            // falls back, so return null instead.
            return null;
        } finally {
            // Deleted on every path, success included, once the Typeface has been created from the
            // file.
            tempFile.delete();
        }
    }

    protected FontsContractCompat.FontInfo findBestFont(FontsContractCompat.FontInfo[] fonts, int style) {
        return (FontsContractCompat.FontInfo) findBestMatch(fonts, style, new FontScorer() {
            @Override
            public int getWeight(Object font) {
                return weightOf((FontsContractCompat.FontInfo) font);
            }

            @Override
            public boolean isItalic(Object font) {
                return italicOf((FontsContractCompat.FontInfo) font);
            }

            public int weightOf(FontsContractCompat.FontInfo font) {
                return font.getWeight();
            }

            public boolean italicOf(FontsContractCompat.FontInfo font) {
                return font.isItalic();
            }
        });
    }

    /**
     * Picks the entry whose weight and italic flag are closest to the requested style.
     */
    private static Object findBestMatch(
            Object[] array,
            int style,
            FontScorer scorer
    ) {
        // Plain style targets weight 400 and BOLD targets 700; the ITALIC bit sets the wanted
        // italic flag.
        final int targetWeight = (style & Typeface.BOLD) == 0 ? 400 : 700;
        final boolean targetItalic = (style & Typeface.ITALIC) != 0;
        Object bestMatch = null;
        int bestScore = Integer.MAX_VALUE;
        for (Object font : array) {
            // Weight distance counts double and an italic mismatch adds 1, so weight dominates:
            // for BOLD|ITALIC, a 600 italic scores 200 while a 700 upright scores 1 and wins.
            final int score = Math.abs(scorer.getWeight(font) - targetWeight) * 2
                    + (scorer.isItalic(font) == targetItalic ? 0 : 1);
            // Only a strictly lower score replaces the pick, so ties keep the earlier entry; an
            // empty array returns null.
            if (bestMatch == null || bestScore > score) {
                bestMatch = font;
                bestScore = score;
            }
        }
        return bestMatch;
    }

    /**
     * Reads the weight and italic flag of a font entry.
     */
    private interface FontScorer {
        int getWeight(Object font);

        boolean isItalic(Object font);
    }

    protected Typeface createFromInputStream(Context context, InputStream is) {
        final File tempFile = TypefaceCompatUtil.createTempFontFile(context);
        if (tempFile == null) {
            return null;
        }

        try {
            // Same flow as createFromResourcesFontFile, but the bytes come from a caller-owned
            // stream that this method leaves open.
            if (!TypefaceCompatUtil.copyStreamToFile(tempFile, is)) {
                return null;
            }

            return Typeface.createFromFile(tempFile.getPath());
        } catch (RuntimeException e) {
            // Typeface.createFromFile throws when the font cannot be loaded; the caller
            // falls back, so return null instead.
            return null;
        } finally {
            tempFile.delete();
        }
    }

}
