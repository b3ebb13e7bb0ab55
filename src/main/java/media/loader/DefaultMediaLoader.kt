/*
 * Binds one provider to a context; the builder checks that a provider was given, then load and
 * pagingSource both forward each request to it.
 */
package media.loader

import android.content.Context
import androidx.paging.PagingSource
import app.paging.MediaPagingSource
import com.galdafen.droid.picker.provider.collector.result.MediaResult
import picker.provider.MediaProvider

/**
 * A MediaLoader over one provider: load() asks for the whole result, pagingSource() pages it.
 */
class DefaultMediaLoader private constructor(
    private val context: Context,
    private val provider: MediaProvider
) : MediaLoader {

    override suspend fun load(request: Any): MediaResult = provider.loadPage(context, request, null)

    /**
     * Each call builds a new paging source, as Paging needs a fresh one after the old one is
     * invalidated.
     */
    override fun pagingSource(request: Any): PagingSource<*, *> = MediaPagingSource(context, request, provider)

    class MediaLoaderBuilder(private val context: Context) {
        private var provider: MediaProvider? = null

        fun provider(provider: MediaProvider): MediaLoaderBuilder = apply { this.provider = provider }

        // build throws IllegalStateException when provider was never called.
        fun build(): DefaultMediaLoader = DefaultMediaLoader(
            context,
            provider ?: throw IllegalStateException("No media provider is set")
        )
    }
}
