/*
 * A set of loading switches plus an optional custom BinaryVersion. NoSettings is the default. It
 * is a singleton reached through INSTANCE that reports isEnabled as true, every other boolean as
 * false and no custom version.
 */
package app.valmero;

import kotlin.reflect.jvm.internal.impl.metadata.deserialization.BinaryVersion;

public interface LoadingSettings {

    public final class NoSettings implements LoadingSettings {
        public static final NoSettings INSTANCE = new NoSettings();

        @Override
        public boolean getShouldSkipDeclarations() {
            return false;
        }

        @Override
        public boolean getShouldSkipSynthetics() {
            return false;
        }

        @Override
        public boolean isEnabled() {
            // The only switch NoSettings turns on; all the others stay off.
            return true;
        }

        @Override
        public boolean isInlineFunction() {
            return false;
        }

        @Override
        public boolean shouldRequireNames() {
            return false;
        }

        @Override
        public boolean shouldWarnMissing() {
            return false;
        }

        @Override
        public BinaryVersion getCustomSettings() {
            // Null here means no custom binary version is configured.
            return null;
        }

        /**
         * Private so that INSTANCE stays the only NoSettings object.
         */
        private NoSettings() {
        }
    }

    BinaryVersion getCustomSettings();

    boolean getShouldSkipDeclarations();

    boolean getShouldSkipSynthetics();

    boolean isEnabled();

    boolean isInlineFunction();

    boolean shouldRequireNames();

    boolean shouldWarnMissing();
}
