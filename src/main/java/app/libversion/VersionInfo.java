package app.libversion;

import app.kotlin.Version;

public abstract class VersionInfo {
    /**
     * Returns null when the Version class cannot be loaded at runtime.
     */
    public static String getRuntimeVersion() {
        try {
            return Version.CURRENT.toString();
        } catch (NoClassDefFoundError ignored) {
            return null;
        }
    }
}
