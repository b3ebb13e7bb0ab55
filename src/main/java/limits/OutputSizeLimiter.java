package limits;

import android.content.Context;

import app.util.StorageMonitor;

/**
 * The largest output the app can write: the free space where it writes its videos.
 */
public final class OutputSizeLimiter {
    private static final OutputSizeLimiter INSTANCE = new OutputSizeLimiter();

    private OutputSizeLimiter() {
    }

    public static OutputSizeLimiter getInstance() {
        return INSTANCE;
    }

    /** In KB. */
    public long getMaxSize(Context context) {
        return StorageMonitor.getInstance().availableSpace(context) / 1024;
    }
}
