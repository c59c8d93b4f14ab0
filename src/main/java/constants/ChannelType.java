/*
 * Holds payment channel ids as int constants; the class itself cannot be instantiated.
 */
package constants;

/** The payment channels the game can be paid through. */
public final class ChannelType {
    public static final int GOOGLE = 1;

    private ChannelType() {
    }
}
