package app.observable;

import l6.k_2;

/**
 * Read side of a property delegate; PropertySetter adds writing.
 */
public interface PropertyGetter {
    Object getValue(Object thisRef, k_2 property);
}
