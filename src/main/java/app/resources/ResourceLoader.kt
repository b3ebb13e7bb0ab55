/*
 * Opens a classpath resource stream through this class's loader with connection caching turned
 * off, or through the system loader when there is none; null means the resource was not found.
 */
package app.resources

import java.io.InputStream

class ResourceLoader {
    fun openResource(path: String): InputStream? {
            val loader: ClassLoader? = ResourceLoader::class.java.classLoader
            if (loader == null) {
                return ClassLoader.getSystemResourceAsStream(path)
            } else {
                return loader.getResource(path)?.openConnection()?.apply {
                    useCaches = false
                }?.inputStream
            }

    }
}
