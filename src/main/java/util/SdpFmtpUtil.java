/*
 * Builds and tidies the Opus fmtp parameter string: buildFmtpLine renders the config values in a
 * fixed order, and normalizeFmtp puts any such string into one canonical form.
 */
package util;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.util.LinkedHashMap;
import java.util.Map;

/** The Opus "a=fmtp" parameters the net configs ask for. */
public final class SdpFmtpUtil {
    private SdpFmtpUtil() {
    }

    public static String buildFmtpLine(VodkaNetConfigs configs) {
        // minptime is always 10; every other value is the config getter's string form, passed
        // through unchecked.
        return "minptime=10;ptime=" + configs.getAudioPtime()
                + ";maxplaybackrate=" + configs.getAudioOpusMaxPlaybackRate()
                + ";maxaveragebitrate=" + configs.getAudioOpusMaxAverageBitRate()
                + ";useinbandfec=" + configs.getAudioOpusUseInbandFec()
                + ";usedtx=" + configs.getAudioOpusUseDtx()
                + ";sprop-stereo=" + configs.getAudioOpusSpropStereo()
                + ";stereo=" + configs.getAudioOpusStereo();
    }

    /** Lower-case keys, no blanks, no empty parameters, each key once (the last value wins, at its first place). */
    public static String normalizeFmtp(String fmtp) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String param : (fmtp == null ? "" : fmtp).split(";")) {
            int eq = param.indexOf('=');
            // Segments with no '=', or starting with it, are dropped. For example, "
            // PTime=20;;x;useinbandfec=1;ptime=40" gives "ptime=40;useinbandfec=1", because put
            // replaces the value but keeps the key's first place in the LinkedHashMap.
            if (eq > 0) params.put(param.substring(0, eq).trim().toLowerCase(), param.substring(eq + 1).trim());
        }
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (line.length() > 0) line.append(';');
            line.append(param.getKey()).append('=').append(param.getValue());
        }
        return line.toString();
    }
}
