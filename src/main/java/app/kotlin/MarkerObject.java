/*
 * A stateless singleton; its private constructor keeps INSTANCE the only instance.
 */
package app.kotlin;

public final class MarkerObject {
    public static final MarkerObject INSTANCE = new MarkerObject();

    private MarkerObject() {
    }
}
