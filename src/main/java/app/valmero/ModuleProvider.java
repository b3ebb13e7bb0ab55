/*
 * Supplies a SimpleType through getModule; NoModuleProvider is a singleton whose getModule always
 * returns null.
 */
package app.valmero;

import kotlin.reflect.jvm.internal.impl.types.SimpleType;

public interface ModuleProvider {

    public final class NoModuleProvider implements ModuleProvider {
        public static final NoModuleProvider INSTANCE = new NoModuleProvider();

        @Override
        public SimpleType getModule() {
            return null;
        }

        /**
         * Private so that INSTANCE is the only instance.
         */
        private NoModuleProvider() {
        }
    }

    SimpleType getModule();
}
