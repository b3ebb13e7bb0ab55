/*
 * Read-write property delegate: adds setValue and restates getValue from PropertyGetter.
 */
package app.observable;

import kotlin.reflect.KProperty;

public interface PropertySetter extends PropertyGetter {
    void setValue(Object thisRef, KProperty<?> property, Object value);

    @Override
    Object getValue(Object thisRef, KProperty<?> property);
}
