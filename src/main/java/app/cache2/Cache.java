/*
 * Declares a keyed cache whose entries are read through Snapshot and written through Editor, each
 * with separate data and metadata handles. CacheBuilder sets the cache size from the storage
 * volume before creating a CacheImpl.
 */
package app.cache2;

import a8.S_2;
import a8.k_2;

import android.os.StatFs;

import java.io.Closeable;
import java.io.File;

import k6.h_2;

import y7.H_2;
import y7.Z_2;

public interface Cache {
    Snapshot get(String key);

    Editor edit(String key);

    k_2 getFileSystem();

    interface Snapshot extends Closeable {
        S_2 getData();

        S_2 getMetadata();

        Editor edit();
    }

    interface Editor {
        S_2 getData();

        S_2 getMetadata();

        Snapshot commit();

        void abort();
    }

    final class CacheBuilder {
        private S_2 directory;
        private k_2 fileSystem = k_2.b;
        private double freeSpaceFraction = 0.02;
        /**
         * Used only when freeSpaceFraction is not positive; it defaults to 0.
         */
        private long fixedSize;
        /**
         * 10485760 bytes is 10 MiB and is also the fallback when the volume can't be measured;
         * 262144000 bytes below is 250 MiB.
         */
        private long minSize = 10485760;
        private long maxSize = 262144000;
        private H_2 dispatcher = Z_2.b();

        public final CacheBuilder setDirectory(S_2 directory) {
            this.directory = directory;
            return this;
        }

        public final CacheBuilder setDirectoryFile(File directory) {
            return setDirectory(S_2.a_2.d(S_2.i, directory, false, 1, null));
        }

        public final Cache build() {
            S_2 dir = directory;
            if (dir == null) {
                throw new IllegalStateException("directory == null".toString());
            }

            long size = fixedSize;
            if (freeSpaceFraction > 0.0) {
                try {
                    File volume = directory.n();
                    // The directory is created first so StatFs is given an existing path; any
                    // exception in this block falls back to minSize.
                    volume.mkdir();

                    String path = volume.getAbsolutePath();
                    StatFs stats = new StatFs(path);
                    // Total volume bytes times the fraction: 0.02 × 64,000,000,000 bytes gives
                    // 1,280,000,000 before minSize and maxSize are applied.
                    long totalSpace = (long) (freeSpaceFraction * (long) stats.getBlockCountLong() * stats.getBlockSizeLong());
                    // clamp the share of the volume between the minimum and maximum size
                    size = h_2.m(totalSpace, minSize, maxSize);
                } catch (Exception e) {
                    size = minSize;
                }
            }

            return new CacheImpl(size, dir, fileSystem, dispatcher);
        }
    }
}
