/*
 * Holds two process-wide mutable debug switches; both start out false.
 */
package debug;

/** Debug switches set from the environment: TEST turns both on. */
public final class DebugSettings {
    public static boolean enabled;
    public static boolean verbose;

    private DebugSettings() {
    }
}
