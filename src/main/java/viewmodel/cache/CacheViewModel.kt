package viewmodel.cache

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/**
 * ViewModel that keeps the last loaded image and video result together with its key,
 * so a repeated request for the same key is answered without loading again.
 */
class CacheViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each slot holds one key and its entry at a time. A request with a different key replaces
     * that entry.
     */
    private var cachedImage: Pair<String, Any>? = null
    private var cachedVideo: Pair<String, Any>? = null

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
    @Suppress("UNCHECKED_CAST")
    suspend fun <T : Any> getOrLoadImage(key: String, load: suspend () -> T): T {
        cachedImage?.let { (cachedKey, entry) ->
            if (cachedKey == key) return entry as T
        }
        val entry = load()
        cachedImage = key to entry
        return entry
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun <T : Any> getOrLoadVideo(key: String, load: suspend () -> T): T {
        cachedVideo?.let { (cachedKey, entry) ->
            if (cachedKey == key) return entry as T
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
