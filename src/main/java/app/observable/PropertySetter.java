package app.observable;

import l6.k_2;

public interface PropertySetter extends PropertyGetter {
    void setValue(Object thisRef, k_2 property, Object value);

    /**
     * Redeclared unchanged, so implementations must supply both methods.
     */
    @Override
    Object getValue(Object thisRef, k_2 property);
}
