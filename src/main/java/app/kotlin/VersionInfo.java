package app.kotlin;

final class VersionInfo {
    public static final VersionInfo INSTANCE = new VersionInfo();

    /**
     * Builds a new Version object on every call.
     */
    public static final Version get_current() {
        return new Version(1, 9, 24);
    }

    private VersionInfo() {
    }
}
