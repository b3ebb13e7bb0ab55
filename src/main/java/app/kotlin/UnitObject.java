/*
 * A singleton whose private constructor keeps INSTANCE unique; toString returns "kotlin.Unit".
 */
package app.kotlin;

public final class UnitObject {
    public static final UnitObject INSTANCE = new UnitObject();

    @Override
    public String toString() {
        return "kotlin.Unit";
    }

    private UnitObject() {
    }
}
