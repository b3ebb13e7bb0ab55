/*
 * Keeps one shared holder and three caches created once at class load; only the primary cache can
 * be reached through the accessor, and the private constructor blocks other instances.
 */
package app.cache;

public final class CacheHolder {

    public static final CacheHolder INSTANCE = new CacheHolder();
    private static final app.lookup.CacheRegistry.Cache primaryCache = app.lookup.CacheRegistry.Factory.create();
    private static final app.lookup.CacheRegistry.Cache secondaryCache = app.lookup.CacheRegistry.Factory.create();
    private static final app.lookup.CacheRegistry.Cache wrappedCache = app.lookup.CacheRegistry.Factory.wrap(secondaryCache);

    public final app.lookup.CacheRegistry.Cache getPrimaryCache() {
        return primaryCache;
    }

    private CacheHolder() {
    }
}
