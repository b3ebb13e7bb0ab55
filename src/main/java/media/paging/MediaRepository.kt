/*
 * Routes local media requests to five MediaLoader instances, one per request kind, and returns
 * either a direct suspend result or a PagingSource. Each builder-lambda overload configures a
 * request builder, builds the request and passes it to the matching direct method, so the overload
 * and its direct method share one loader. The async path runs the suspend fetchFile through
 * submitAsync on a supplied or shared executor and returns a ListenableFuture. Loaders are fixed
 * at construction, and Builder.build supplies a default DefaultMediaLoader for each loader slot it
 * holds as null.
 */
package media.paging

import androidx.paging.PagingSource
import android.content.Context
import app.base.AppContextHolder
import app.picker.CombinedMediaProvider
import bcl.util.submitAsync
import com.galdafen.droid.picker.provider.collector.result.MediaResult
import com.galdafen.droid.picker.provider.media.params.MediaType
import com.galdafen.droid.picker.provider.vendor.local.request.collection.LocalMediaCollectionRequest
import com.galdafen.droid.picker.provider.vendor.local.request.file.LocalMediaFileRequest
import com.google.common.util.concurrent.ListenableFuture
import dispatch.pool.SharedExecutors
import media.audio.MediaStoreAudioProvider
import media.loader.DefaultMediaLoader
import media.loader.MediaLoader
import media.video.MediaStoreVideoProvider
import picker.local.collection.LocalCollectionLoader
import picker.local.image.LocalImageQuery
import java.util.concurrent.Executor

/**
 * Repository that serves local media requests, each kind through its own loader.
 */
class MediaRepository private constructor(
    context: Context,
    private val requestLoader: MediaLoader,
    private val collectionLoader: MediaLoader,
    private val videoLoader: MediaLoader,
    private val audioLoader: MediaLoader,
    private val thumbnailLoader: MediaLoader,
) : AppContextHolder(context) {

    /**
     * Delegates to collectionLoader, which Builder.build defaults to a loader backed by
     * MediaStoreAudioProvider; loadFileAsync runs this same call off the caller's coroutine.
     */
    suspend fun fetchFile(
        request: LocalMediaFileRequest,
    ) : MediaResult = collectionLoader.load(request)

    /**
     * Calls loadFileAsync with no executor, so the work runs on SharedExecutors.getExecutor(); the
     * unchecked cast narrows the star-projected future to MediaResult, the type fetchFile returns.
     */
    @Suppress("UNCHECKED_CAST")
    fun loadFileAsyncDefault(request: LocalMediaFileRequest): ListenableFuture<MediaResult> {
        return loadFileAsync(
            request = request
        ) as ListenableFuture<MediaResult>
    }

    /**
     * A null executor selects the shared pool; the suspend fetchFile block is handed to
     * submitAsync on the chosen executor, which produces the returned future.
     */
    fun loadFileAsync(
        request: LocalMediaFileRequest,
        executor: Executor? = null
    ): ListenableFuture<*> {
        return (executor ?: SharedExecutors.getExecutor()).submitAsync {
            fetchFile(request)
        }
    }

    /**
     * Uses requestLoader, backed by LocalImageQuery by default, and returns its result untyped,
     * unlike fetchFile.
     */
    suspend fun queryFile(
        request: LocalMediaFileRequest,
    ) : Any? {
        return requestLoader.load(request)
    }

    /**
     * Creates a builder fixed to MediaType.IMAGE, applies the caller's lambda, then builds the
     * request and runs it through queryFile, so image fetches always go to requestLoader.
     */
    suspend fun fetchImage(
        builder: LocalMediaFileRequest.LocalMediaFileBuilder.() -> Unit
    ) : Any? = LocalMediaFileRequest.LocalMediaFileBuilder(MediaType.IMAGE)
        .apply(builder)
        .let { requestBuilder ->
            queryFile(
                request = requestBuilder.build()
            )
        }

    /**
     * Paged collections come from thumbnailLoader, whose default provider is
     * LocalCollectionLoader.
     */
    fun collectionPagingSource(
        request: LocalMediaCollectionRequest
    ): PagingSource<*, *> {
        return thumbnailLoader.pagingSource(request)
    }
    /**
     * Lambda form of collectionPagingSource; an empty lambda builds the request from whatever
     * LocalMediaCollectionRequest.Builder sets by itself.
     */
    fun getMediaCollectionPagingSource(
        builder: LocalMediaCollectionRequest.Builder.() -> Unit
    ): PagingSource<*, *> {
        return LocalMediaCollectionRequest.Builder()
            .apply(builder)
            .let { requestBuilder ->
                collectionPagingSource(
                    request = requestBuilder.build()
                )
            }
    }

    /**
     * Combined requests are paged through audioLoader, built on CombinedMediaProvider by default.
     */
    fun combinedPagingSource(
        request: LocalMediaFileRequest.CombinedRequest
    ): PagingSource<*, *> {
        return audioLoader.pagingSource(request)
    }

    /**
     * Paged file requests use videoLoader, the same loader queryVideo uses, so paged and one-shot
     * results here share one provider.
     */
    fun filePagingSource(
        request: LocalMediaFileRequest
    ): PagingSource<*, *> {
        return videoLoader.pagingSource(request)
    }

    /**
     * Supports local video
     */
    fun videoPagingSource(
        builder: LocalMediaFileRequest.LocalMediaFileBuilder.() -> Unit
    ): PagingSource<*, *> {
        // The builder is created with MediaType.VIDEO before the caller's lambda runs, and the
        // built request is then paged by filePagingSource.
        return LocalMediaFileRequest.LocalMediaFileBuilder(MediaType.VIDEO)
            .apply(builder)
            .let { requestBuilder ->
                filePagingSource(
                    request = requestBuilder.build()
                )
            }
    }

    /**
     * One-shot counterpart of filePagingSource on the same videoLoader.
     */
    suspend fun queryVideo(
        request: LocalMediaFileRequest
    ): Any? {
        return videoLoader.load(request)
    }

    /**
     * Same build-then-delegate steps as fetchImage, but fixed to MediaType.VIDEO and sent to
     * queryVideo.
     */
    suspend fun fetchVideo(
        builder: LocalMediaFileRequest.LocalMediaFileBuilder.() -> Unit
    ): Any? = LocalMediaFileRequest.LocalMediaFileBuilder(MediaType.VIDEO)
        .apply(builder)
        .let { requestBuilder ->
            queryVideo(
                request = requestBuilder.build()
            )
        }
    /**
     * Collects optional loaders and is the only shown way to construct the repository, whose
     * constructor is private.
     */
    class Builder(
        private val context: Context
    ) {
        /**
         * A null slot here means build creates a default loader for that role.
         */
        private var requestLoader: MediaLoader? = null
        private var collectionLoader: MediaLoader? = null
        private var videoLoader: MediaLoader? = null
        private var audioLoader: MediaLoader? = null
        private var thumbnailLoader: MediaLoader? = null

        fun build(): MediaRepository {
            // Each default loader is a separate DefaultMediaLoader built with the Builder's
            // context, while the repository itself receives context.applicationContext; a loader
            // already set on the Builder is used as is.
            return MediaRepository(
                requestLoader = requestLoader ?: DefaultMediaLoader.MediaLoaderBuilder(context).provider(
                    LocalImageQuery()
                ).build(),

                collectionLoader = collectionLoader ?: DefaultMediaLoader.MediaLoaderBuilder(context).provider(
                    MediaStoreAudioProvider()
                ).build(),

                videoLoader = videoLoader ?: DefaultMediaLoader.MediaLoaderBuilder(context).provider(
                    MediaStoreVideoProvider()
                ).build(),

                audioLoader = audioLoader ?: DefaultMediaLoader.MediaLoaderBuilder(context).provider(
                    CombinedMediaProvider()
                ).build(),

                thumbnailLoader = thumbnailLoader ?: DefaultMediaLoader.MediaLoaderBuilder(context).provider(
                    LocalCollectionLoader()
                ).build(),

                context = context.applicationContext,
            )
        }
    }
}
