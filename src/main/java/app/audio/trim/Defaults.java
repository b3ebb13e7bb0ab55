/*
 * Offers only a static noOp method, which takes nothing and does nothing.
 */
package app.audio.trim;

public abstract class Defaults {
    public static void noOp() {
    }
}
