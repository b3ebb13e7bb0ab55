/*
 * Names every thread it creates AssetPackBackgroundExecutor; the constructor is private, so
 * callers share the static instance.
 */
package app.assetpack;

import java.util.concurrent.ThreadFactory;

public final class AssetPackThreadFactory implements ThreadFactory {
    public static final AssetPackThreadFactory instance = new AssetPackThreadFactory();

    @Override
    public final Thread newThread(Runnable r) {
        return new Thread(r, "AssetPackBackgroundExecutor");
    }

    private AssetPackThreadFactory() {}
}
