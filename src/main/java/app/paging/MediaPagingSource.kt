/*
 * Loads media pages for Paging by asking MediaProvider for a slice described by a PagingInfo,
 * running on the SharedExecutors dispatcher. Keys are page numbers starting at 1 that only move
 * forward. The actual item offset is tracked separately in offsetCounter and sent in the bundle.
 * After each successful page the counter moves past the returned items, clamped to the last index
 * when a total count is known. That count also sets itemsAfter and decides whether a next key is
 * emitted. Failures become LoadResult.Error and leave the counter unchanged.
 */
package app.paging

import android.content.Context
import android.os.Bundle
import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.galdafen.droid.picker.provider.collector.result.MediaResult
import com.galdafen.droid.picker.provider.paging.data.PagingInfo
import dispatch.pool.SharedExecutors
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicInteger
import picker.provider.MediaProvider

class MediaPagingSource(
    private val applicationContext: Context,
    private val request: Any,
    private val collector: MediaProvider
) : PagingSource<Int, Any>() {

    // Offset of the next item to request from the collector
    private val offsetCounter by lazy { AtomicInteger(0) }

    // Each new source restarts offsetCounter at 0 and never loads backwards (prevKey is always
    // null), so a refresh starts again from page 1.
    override fun getRefreshKey(state: PagingState<Int, Any>): Int? = null

    override suspend fun load(loadParams: LoadParams<Int>): LoadResult<Int, Any> {
        val job = SupervisorJob()

        return withContext(SharedExecutors.getDispatcher() + job) {
            loadPage(loadParams)
        }
    }

    private suspend fun loadPage(loadParams: LoadParams<Int>): LoadResult<Int, Any> {
        // A refresh has a null key, so its page number is 1.
        val offsetIndex = loadParams.key ?: 1
        val limit = loadParams.loadSize
        val offset = offsetCounter.get()

        val pagingInfo = PagingInfo(
            offsetIndex,
            limit,
            Bundle().apply {
                putInt("extra_offset", offset)
                putInt("extra_request_type", when (loadParams) {
                    is LoadParams.Append -> 1
                    is LoadParams.Prepend -> 2
                    is LoadParams.Refresh -> 0
                })
            }
        )

        return when (val result = collector.loadPage(applicationContext, request, pagingInfo)) {
            is MediaResult.Failure<*> -> {
                LoadResult.Error(result.throwable)
            }
            is MediaResult.Success<*> -> {
                val itemSize = result.mediaList.size
                // newOffset is the index of the last returned item. With offset 20 and 10 items it
                // is 29. An empty list leaves it at 20.
                val newOffset = (itemSize - 1).coerceAtLeast(0) + offset
                val totalCount = result.totalCount

                if (totalCount > 0) {
                    // Items remaining after this page. With totalCount 50 and newOffset 29 this is
                    // 49 - 29 = 20. Once newOffset reaches the last index it is 0, and nextKey
                    // becomes null.
                    val itemsAfter = ((totalCount - 1).coerceAtLeast(0) - newOffset).coerceAtLeast(0)

                    // The next load starts right after this page but never beyond totalCount - 1.
                    // With 30 items and newOffset 29, the counter stays at 29.
                    offsetCounter.set((newOffset + 1).coerceAtMost(totalCount - 1))

                    if (loadParams.placeholdersEnabled) {
                        val offsetCount = offset.coerceAtLeast(0)

                        LoadResult.Page(
                            data = result.mediaList,
                            prevKey = null,
                            nextKey = if (itemsAfter > 0) offsetIndex + 1 else null,
                            itemsBefore = offsetCount,
                            itemsAfter = itemsAfter
                        )
                    } else {
                        LoadResult.Page(
                            data = result.mediaList,
                            prevKey = null,
                            nextKey = if (itemsAfter > 0) offsetIndex + 1 else null
                        )
                    }
                } else {
                    // Without a known total, paging continues until a page comes back empty.
                    offsetCounter.set(newOffset + 1)

                    LoadResult.Page(
                        data = result.mediaList,
                        prevKey = null,
                        nextKey = if (result.mediaList.isNotEmpty()) offsetIndex + 1 else null
                    )
                }
            }
        }
    }

    companion object

}
