/*
 * One null check that returns its argument, so it can wrap an expression inline.
 */
package util;

/** Argument checks. */
public final class Preconditions {
    private Preconditions() {
    }

    /** Answers the value, or throws NullPointerException naming it when it is null. */
    public static <T> T checkNotNull(T value, String name) {
        if (value == null) throw new NullPointerException(name + " must not be null");
        return value;
    }
}
