/*
 * Forwards each level to one shared logging.Logger tagged Vodka, so static callers need no
 * instance, while tag gives a separately tagged logger.
 */
package app.log;

/** The static face of {@link logging.Logger} that the app.vodka files call. */
public final class Logger {
    private static final logging.Logger LOG = logging.Logger.tag("Vodka");

    private Logger() {
    }

    public static logging.Logger tag(String tag) {
        return logging.Logger.tag(tag);
    }

    public static void debug(String format, Object... args) {
        LOG.debug(format, args);
    }

    public static void info(String format, Object... args) {
        LOG.info(format, args);
    }

    public static void warn(String format, Object... args) {
        LOG.warn(format, args);
    }

    public static void error(String format, Object... args) {
        LOG.error(format, args);
    }

    /**
     * The message is passed as the argument of %s, so a percent sign inside it is printed and not
     * read as a format code.
     */
    public static void logException(Throwable cause, String message) {
        LOG.error(cause, "%s", message);
    }
}
