/*
 * Names every thread it creates UpdateListenerExecutor; the constructor is private, so callers
 * share the static instance.
 */
package app.assetpack;

import java.util.concurrent.ThreadFactory;

public final class UpdateListenerThreadFactory implements ThreadFactory {
    public static final UpdateListenerThreadFactory instance = new UpdateListenerThreadFactory();

    public final Thread newThread(Runnable r) {
        return new Thread(r, "UpdateListenerExecutor");
    }

    private UpdateListenerThreadFactory() {}
}
