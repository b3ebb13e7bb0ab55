package app.audio.util;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The mixer's cache folder: the decoders' segment files and the mixes written by name live here.
 * One folder serves every mixer; the latest init or setCacheFolder chooses it.
 */
public abstract class CacheFiles {
    private static File folder;

    /**
     * Uses the folder of that name inside the app's cache directory.
     */
    public static void init(Context context, String name) {
        setCacheFolder(new File(context.getCacheDir(), name).getPath());
    }

    public static void setCacheFolder(String path) {
        folder = new File(path);
        folder.mkdirs();
    }

    public static File getFolder() {
        return folder;
    }

    /**
     * The file that holds one part of a decoded track: the track's slot, then the part's index.
     */
    public static File segmentFile(int slotIndex, int fileIndex) {
        return new File(folder, "segment_" + slotIndex + "_" + fileIndex + ".temp");
    }

    /**
     * Files of the cache folder (the app's cache directory before any folder is chosen) whose name
     * ends with the suffix.
     */
    public static List<File> listFiles(Context context, String suffix) {
        File dir = folder != null ? folder : context.getCacheDir();
        List<File> result = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) return result;
        for (File file : files) {
            if (file.getName().endsWith(suffix)) result.add(file);
        }
        return result;
    }

    public static void delete(File file) {
        if (file != null && file.exists()) file.delete();
    }
}
