/*
 * Wraps the creation of an Android MediaMuxer that writes to a given file descriptor in a given
 * output format.
 */
package app.audio.trim;

import android.media.MediaMuxer;

import java.io.FileDescriptor;
import java.io.IOException;

public abstract class MuxerFactory {
    public static MediaMuxer createMuxer(FileDescriptor fd, int outputFormat) throws IOException {
        return new MediaMuxer(fd, outputFormat);
    }
}
