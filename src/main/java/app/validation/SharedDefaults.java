/*
 * Exposes one DataKey, an empty anonymous instance created once, so getInstance always hands every
 * caller that same object.
 */
package app.validation;

import app.descriptors.DeclarationDescriptor;

public abstract class SharedDefaults {
    private static final DeclarationDescriptor.DataKey DEFAULT_KEY = new DeclarationDescriptor.DataKey() {
    };

    public static final DeclarationDescriptor.DataKey getInstance() {
        return DEFAULT_KEY;
    }
}
