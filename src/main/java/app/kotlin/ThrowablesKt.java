/*
 * Static forwarders to ThrowableHelpers for suppressed exceptions and stack trace text.
 */
package app.kotlin;

public abstract class ThrowablesKt extends ThrowableHelpers {
    public static void addSuppressed(Throwable th, Throwable exception) {
        ThrowableHelpers.addSuppressed(th, exception);
    }

    public static String stackTraceString(Throwable th) {
        return ThrowableHelpers.stackTraceString(th);
    }
}
