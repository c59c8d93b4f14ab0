/*
 * Returns a new Logger for each name, using the name as its log tag.
 */
package logging;

/** Hands out the program's {@link Logger} by name. */
public final class LoggerFactory {
    private LoggerFactory() {
    }

    public static Logger getLogger(String name) {
        return Logger.tag(name);
    }
}
