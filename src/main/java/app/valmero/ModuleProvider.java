package app.valmero;

import app.types.DefaultType;

public interface ModuleProvider {

    /**
     * Singleton for callers without a module: getModule always returns null.
     */
    public final class NoModuleProvider implements ModuleProvider {
        public static final NoModuleProvider INSTANCE = new NoModuleProvider();

        @Override
        public DefaultType getModule() {
            return null;
        }

        private NoModuleProvider() {
        }
    }

    DefaultType getModule();
}
