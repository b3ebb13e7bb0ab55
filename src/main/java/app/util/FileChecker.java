package app.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Checks the songs saved under the app's music folder ("amtvServerMusic").
 */
public final class FileChecker {

    private FileChecker() {
    }

    /**
     * True when the file at path (relative to the music folder) exists with exactly expectedSize
     * bytes, so a cut-off download does not count.
     */
    public static boolean isValid(Context context, String path, long expectedSize) {
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "amtvServerMusic" + File.separator + path);
        return file.isFile() && file.length() == expectedSize;
    }
}
