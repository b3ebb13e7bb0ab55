package app.valmero;

import app.names.FqName;

import java.io.InputStream;

/**
 * Maps a fully qualified name to a stream over its class file.
 */
public interface ClassFileOpener {
    InputStream openClassFile(FqName fqName);
}
