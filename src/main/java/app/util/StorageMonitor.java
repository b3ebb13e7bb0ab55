package app.util;

import android.content.Context;
import android.os.StatFs;

/**
 * Free space where the app writes its videos.
 */
public final class StorageMonitor {
    private static final StorageMonitor INSTANCE = new StorageMonitor();

    private StorageMonitor() {
    }

    public static StorageMonitor getInstance() {
        return INSTANCE;
    }

    /** Bytes available in the app's external files folder. */
    public long availableSpace(Context context) {
        return new StatFs(context.getExternalFilesDir(null).getPath()).getAvailableBytes();
    }
}
