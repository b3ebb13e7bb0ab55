package viewmodel.cache

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import model.CacheEntry

/**
 * ViewModel that keeps the last loaded image and video result together with its key,
 * so a repeated request for the same key is answered without loading again.
 */
class CacheViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each slot holds one key and its entry at a time. A request with a different key replaces
     * that entry.
     */
    private var cachedImage: Pair<String, CacheEntry>? = null
    private var cachedVideo: Pair<String, CacheEntry>? = null

    fun clearImage() {
        cachedImage = null
    }

    fun clearVideo() {
        cachedVideo = null
    }

    /**
     * If load throws, the previous entry stays in place. Nothing locks these calls, so two
     * concurrent calls with a new key both run load, and the later assignment wins.
     */
    suspend fun getOrLoadImage(key: String, load: suspend () -> CacheEntry): CacheEntry {
        cachedImage?.let { (cachedKey, entry) ->
            if (cachedKey == key && entry is CacheEntry) return entry
        }
        val entry = load()
        cachedImage = key to entry
        return entry
    }

    suspend fun getOrLoadVideo(key: String, load: suspend () -> CacheEntry): CacheEntry {
        cachedVideo?.let { (cachedKey, entry) ->
            if (cachedKey == key && entry is CacheEntry) return entry
        }
        val entry = load()
        cachedVideo = key to entry
        return entry
    }

    /**
     * This compares keys only and never triggers a load.
     */
    fun isImageCached(key: String): Boolean = cachedImage?.first == key
    fun isVideoCached(key: String): Boolean = cachedVideo?.first == key
}
