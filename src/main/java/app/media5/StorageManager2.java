/*
 * Holds one shared instance that knows where the app keeps its videos: a public Movies/VideoCrop
 * folder on external storage, plus the app's own Movies, Music and Temp directories.
 * ensureDirectories must run with a Context first, because it is the only place the static
 * directory fields get set. It also deletes media, either through the content resolver or straight
 * from disk, depending on the platform version and the URI scheme.
 */
package app.media5;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;

import app.media4.MediaStoreHelper;

/**
 * Manages app storage directories.
 */
public class StorageManager2 {
    private static volatile StorageManager2 instance;
    /**
     * These are static, so the first ensureDirectories call sets them for the whole process and
     * any instance shares them.
     */
    private static File tempDir, moviesDir, musicDir;

    private final String basePath;

    private StorageManager2() {
        this.basePath = Environment.getExternalStorageDirectory().getPath()
                + File.separator + Environment.DIRECTORY_MOVIES
                + File.separator + "VideoCrop";

        // This runs after basePath is set and stops a second construction once the singleton
        // exists.
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * Returns the singleton instance of StorageManager2.
     * Creates the instance if it doesn't exist.
     *
     * @return the instance of {@link StorageManager2}
     */
    public static StorageManager2 getInstance2() {
        if (instance == null) {
            // Locks VideoEditSession.class, the same monitor VideoEditSession.getInstance uses.
            synchronized (VideoEditSession.class) {
                // Double-checked creation; instance is volatile, so other threads see the finished
                // object.
                if (instance == null) instance = new StorageManager2();
            }
        }
        return instance;
    }

    public void ensureDirectories(Context context) {
        if (moviesDir == null)
            moviesDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getPath());

        if (musicDir == null)
            musicDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath());

        // Temp sits under the app's Music directory, not Movies. Only the path is recorded here
        // and the folder is not created.
        if (tempDir == null)
            tempDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath() + File.separator + "Temp");

        // Creates the public VideoCrop folder, with any missing parents, if it is absent.
        File videoCropFolder = new File(basePath);
        if (!videoCropFolder.exists()) {
            videoCropFolder.mkdirs();
        }
    }

    public void deleteQuietly(File file) {
        try {
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteMediaFile(Context context, Uri uri) {
        File fdel = null;
        try {
            // On Android 10 and later, content URIs are deleted through the content resolver.
            // file: URIs, and every URI on older versions, are turned into a path and deleted from
            // disk.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !uri.toString().startsWith("file:")) {
                context.getApplicationContext().getContentResolver().delete(uri, null, null);
            } else {
                fdel = new File(MediaStoreHelper.getFilePath(context, uri));
                if (fdel.exists()) {
                    fdel.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // fdel is only set on the path branch, so only a failure there retries through
            // deleteQuietly. A resolver failure is just logged.
            if (fdel != null) {
                deleteQuietly(fdel);
            }
        }
    }

    /**
     * Base app movies path — internal Movies folder.
     */
    public String getBasePath() {
        // Recreates the folder on each call if it has been removed since ensureDirectories ran.
        File videoCropFolder = new File(basePath);
        if (!videoCropFolder.exists()) {
            videoCropFolder.mkdirs();
        }
        return basePath;
    }

    /**
     * Temp working directory.
     */
    public File getTempDir() {
        // Null until ensureDirectories has run; the same holds for getMoviesDir.
        return tempDir;
    }

    public File getMoviesDir() {
        return moviesDir;
    }
}
