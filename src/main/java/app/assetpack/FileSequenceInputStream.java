/*
 * Reads a series of files as one stream, in the order the Enumeration yields them. openNext closes
 * the open file and opens the next, or sets current to null when none remain; both read methods
 * call it whenever the open file is spent, and a null current means the whole sequence has ended.
 * The constructor opens the first file at once, so an unreadable first file fails construction.
 */
package app.assetpack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public final class FileSequenceInputStream extends InputStream {
    private final Enumeration files;
    private InputStream current;

    public FileSequenceInputStream(Enumeration files) throws IOException {
        this.files = files;
        openNext();
    }

    final void openNext() throws IOException {
        if (this.current != null) {
            this.current.close();
        }

        // Each element must be a File; any other type fails this cast.
        this.current = (InputStream)(this.files.hasMoreElements() ? new FileInputStream((File)this.files.nextElement()) : null);
    }

    public final void close() throws IOException {
        super.close();
        if (this.current != null) {
            this.current.close();
            this.current = null;
        }

    }

    public final int read() throws IOException {
        while(this.current != null) {
            int read = this.current.read();
            if (read != -1) {
                return read;
            }

            this.openNext();
        }

        return -1;
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException {
        if (this.current == null) {
            return -1;
        } else {
            if (offset >= 0 && length >= 0 && length <= buffer.length - offset) {
                if (length == 0) {
                    return 0;
                } else {
                    int read;
                    do {
                        read = this.current.read(buffer, offset, length);
                        if (read > 0) {
                            return read;
                        }

                        // A read of 0 or -1 moves on to the next file, so an empty file is skipped
                        // instead of ending the stream.
                        this.openNext();
                    } while(this.current != null);

                    return -1;
                }
            } else {
                throw new IndexOutOfBoundsException();
            }
        }
    }
}
