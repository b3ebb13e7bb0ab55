package media.loader

import androidx.paging.PagingSource
import com.galdafen.droid.picker.provider.collector.result.MediaResult

/**
 * Loads a request through its provider, at once or as a paging source.
 */
interface MediaLoader {
    suspend fun load(request: Any): MediaResult

    fun pagingSource(request: Any): PagingSource<*, *>
}
