/*
 * Converts a one-based index to zero-based; zero throws NullPointerException.
 */
package app.audio.trim;

public abstract class IndexHelper {
    public static int toZeroBased(int index) {
        if (index == 0)
            throw null;
        return index - 1;
    }
}
