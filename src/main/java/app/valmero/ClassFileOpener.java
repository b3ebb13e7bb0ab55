/*
 * Opens a stream over the class file for a fully qualified name.
 */
package app.valmero;

import kotlin.reflect.jvm.internal.impl.name.FqName;

import java.io.InputStream;

public interface ClassFileOpener {
    InputStream openClassFile(FqName fqName);
}
