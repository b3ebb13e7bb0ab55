/*
 * Read side of a delegated property, shaped like Kotlin's getValue delegate operator.
 */
package app.observable;

import kotlin.reflect.KProperty;

public interface PropertyGetter {
    Object getValue(Object thisRef, KProperty<?> property);
}
