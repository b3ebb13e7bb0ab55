/*
 * Returns the current Kotlin runtime version string, or null when the Kotlin class cannot be
 * loaded.
 */
package app.libversion;

import kotlin.KotlinVersion;

public abstract class VersionInfo {
    public static String getRuntimeVersion() {
        try {
            return KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError ignored) {
            return null;
        }
    }
}
