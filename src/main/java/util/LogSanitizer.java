/*
 * Pure string helpers for logging: sanitize rewrites three patterns one after another, and mask
 * shortens a single secret.
 */
package util;

/** Takes secrets out of text before it is logged: IP addresses, ICE passwords and bearer tokens. */
public final class LogSanitizer {
    private LogSanitizer() {
    }

    /** "10.1.2.3" -> "10.*.*.*", "a=ice-pwd:xyz" -> "a=ice-pwd:***", "bearer abc" -> "bearer ***"; null -> "null". */
    public static String sanitize(String text) {
        if (text == null) return "null";
        // Only the first of four dotted groups of 1 to 3 digits is kept, and groups above 255
        // match too. The ice-pwd and bearer values are cut off at the next whitespace; "bearer"
        // matches in any case and keeps its original spelling.
        return text.replaceAll("\\b(\\d{1,3})\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b", "$1.*.*.*")
                .replaceAll("(a=ice-pwd:)\\S+", "$1***")
                .replaceAll("(?i)(bearer )\\S+", "$1***");
    }

    /** Keeps the first and last two characters of a secret: "abcdef12" -> "ab****12"; short ones become "****". */
    public static String mask(String secret) {
        if (secret == null || secret.length() <= 4) return "****";
        return secret.substring(0, 2) + "****" + secret.substring(secret.length() - 2);
    }
}
