/*
 * A singleton holder whose get_current builds a new KotlinVersion from fixed numbers on every
 * call.
 */
package app.kotlin;

import kotlin.KotlinVersion;

final class VersionInfo {
    public static final VersionInfo INSTANCE = new VersionInfo();

    public static final KotlinVersion get_current() {
        return new KotlinVersion(1, 9, 24);
    }

    private VersionInfo() {
    }
}
