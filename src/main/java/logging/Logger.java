/*
 * Wraps android.util.Log. Each instance writes under its own tag. Tagged forwards its one-letter
 * levels to an inner Logger with the same tag. The static methods use the fixed default tag. Every
 * message goes through format, so all levels format the same way.
 */
package logging;

import android.util.Log;

import java.util.Locale;

/**
 * The program's logger: printf-style messages ({@code %s}, {@code %d}) written to {@link Log} under a tag.
 * {@link #tag}/{@link #withTag} give the long-named levels, {@link #tagged} the one-letter ones; the static
 * {@link #i}, {@link #w} and {@link #unhandled} log under the default tag.
 */
public final class Logger {
    /**
     * The tag used by the static i, w and unhandled.
     */
    private static final String DEFAULT_TAG = "Vodka";

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    /**
     * tag and withTag both build a new Logger on every call; nothing is cached.
     */
    public static Logger tag(String tag) {
        return new Logger(tag);
    }

    public static Logger withTag(String tag) {
        return new Logger(tag);
    }

    public static Tagged tagged(String tag) {
        return new Tagged(tag);
    }

    public static void i(String format, Object... args) {
        Log.i(DEFAULT_TAG, format(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(DEFAULT_TAG, format(format, args));
    }

    public static void unhandled(String format, Object... args) {
        // The "unhandled: " prefix sets these lines apart among the default tag's warnings.
        Log.w(DEFAULT_TAG, "unhandled: " + format(format, args));
    }

    public void debug(String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public void info(String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public void warn(String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public void warn(Throwable cause, String format, Object... args) {
        // Log writes the cause's stack trace after the message.
        Log.w(tag, format(format, args), cause);
    }

    public void warnWithCause(Throwable cause, String format, Object... args) {
        // Same as warn with a cause, under another name.
        warn(cause, format, args);
    }

    public void error(String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    public void error(Throwable cause, String format, Object... args) {
        Log.e(tag, format(format, args), cause);
    }

    public void errorWithCause(Throwable cause, String format, Object... args) {
        error(cause, format, args);
    }

    /** The one-letter levels, and {@code event} for telemetry lines. */
    public static final class Tagged {
        private final Logger logger;

        private Tagged(String tag) {
            logger = new Logger(tag);
        }

        public void v(String format, Object... args) {
            // Logger has no verbose method, so this calls Log.v with the inner logger's tag.
            Log.v(logger.tag, format(format, args));
        }

        public void d(String format, Object... args) {
            logger.debug(format, args);
        }

        public void i(String format, Object... args) {
            logger.info(format, args);
        }

        public void event(String format, Object... args) {
            // Logged at info with an "event: " prefix so telemetry lines can be filtered from the
            // rest.
            Log.i(logger.tag, "event: " + format(format, args));
        }

        public void w(String format, Object... args) {
            logger.warn(format, args);
        }

        public void w(Throwable cause, String format, Object... args) {
            logger.warn(cause, format, args);
        }

        public void e(String format, Object... args) {
            logger.error(format, args);
        }

        public void e(Throwable cause, String format, Object... args) {
            logger.error(cause, format, args);
        }
    }

    /** Formats like String.format; a message without arguments is kept as it is. */
    static String format(String format, Object... args) {
        // Without arguments the text is returned unformatted, so a literal % prints as-is. With
        // arguments, Locale.US keeps number formatting the same on every device. Example:
        // format("%d of %s", 3, "x") gives "3 of x", while format("100%") stays "100%".
        return args == null || args.length == 0 ? format : String.format(Locale.US, format, args);
    }
}
