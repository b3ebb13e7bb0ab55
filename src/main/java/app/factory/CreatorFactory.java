/*
 * InstanceProvider that returns a new FactoryProduct on every provide call. getInstance hands out
 * the single instance kept by CreatorHolder.
 */
package app.factory;

import app.provider.InstanceProvider;

public final class CreatorFactory implements InstanceProvider {
    public static CreatorFactory getInstance() {
        return CreatorHolder.getInstance();
    }

    @Override
    public final Object provide() {
        return new FactoryProduct();
    }
}
