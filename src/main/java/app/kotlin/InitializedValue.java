/*
 * A kotlin.Lazy that already holds its value: getValue returns the constructor argument and
 * isInitialized is always true. toString uses String.valueOf, so a null value prints as "null".
 */
package app.kotlin;

import kotlin.Lazy;

import java.io.Serializable;

public final class InitializedValue implements Lazy, Serializable {
    private final Object value;

    public InitializedValue(Object obj) {
        this.value = obj;
    }

    @Override // kotlin.Lazy
    public Object getValue() {
        return this.value;
    }

    @Override // kotlin.Lazy
    public boolean isInitialized() {
        return true;
    }

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
