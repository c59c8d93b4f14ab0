package app.webview3;

/**
 * Converts a 1-based index to a 0-based one; 0 is rejected.
 */
public abstract class IndexUtils {
    public static int toZeroBased(int programmerLeaningIndex) {
        if (programmerLeaningIndex == 0) {
            throw new NullPointerException();
        }
        // Negative values also pass through unchanged except for the shift: 1 gives 0, -2 gives
        // -3.
        return programmerLeaningIndex - 1;
    }
}
