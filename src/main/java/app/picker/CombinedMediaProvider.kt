/*
 * Merges image, video and audio results from separate per-type providers into one list, then
 * returns it whole or as one page. loadPage casts the request to CombinedRequest and hands it to
 * loadCombined, which reuses a list cached under the request id unless the id changed or the
 * paging extras carry request type 0. fetchCombined queries each type concurrently, logs and drops
 * failed types, places sample items first and sorts the rest by the requested field.
 */
package app.picker

import android.content.Context
import app.log.logThrowableWarning
import bcl.util.page
import com.galdafen.droid.picker.provider.collector.result.MediaResult
import com.galdafen.droid.picker.provider.media.params.MediaType
import com.galdafen.droid.picker.provider.paging.data.PagingInfo
import com.galdafen.droid.picker.provider.vendor.local.data.file.LocalMediaFile
import com.galdafen.droid.picker.provider.vendor.local.request.file.LocalMediaFileRequest
import com.galdafen.droid.picker.provider.vendor.local.request.file.LocalMediaFileRequest.CombinedRequest
import com.galdafen.droid.picker.provider.vendor.local.request.file.params.LocalMediaFileOrder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import media.audio.MediaStoreAudioProvider
import com.galdafen.droid.picker.provider.media.AudioItem
import com.galdafen.droid.picker.provider.media.ImageItem
import com.galdafen.droid.picker.provider.media.VideoItem
import media.video.MediaStoreVideoProvider
import picker.local.image.LocalImageQuery
import picker.provider.MediaProvider
import java.util.UUID

open class CombinedMediaProvider: MediaProvider {

  /**
   * The last merged list, paired with the request id it was built for; a fresh fetch replaces it
   * and a failed fetch clears it.
   */
  private var cache: Pair<UUID, List<LocalMediaFile>>? = null

  override suspend fun loadPage(
    context: Context,
    request: Any,
    pagingInfo: PagingInfo?
  ): MediaResult {
    return loadCombined(context, request as CombinedRequest, pagingInfo)
  }

  suspend fun loadCombined(
    context: Context,
    request: CombinedRequest,
    paginginfo: PagingInfo?
  ): MediaResult {
    // Missing paging info or extras gives -1, which never forces a refetch; only 0 does.
    val requestType = paginginfo?.extras?.getInt("extra_request_type") ?: -1

    val list = when {
      cache == null || cache?.first != request.requestId || requestType == 0 -> try {
        val m = fetchCombined(context, request)
        cache = request.requestId to m
        m
      } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled coroutine is not turned into a failure result.
        throw e
      } catch (e: Exception) {
        // Clearing the cache makes the next call fetch again instead of serving an older list.
        cache = null
        return MediaResult.createFailure(e)
      }

      else -> cache!!.second
    }

    return when {
      // totalCount is always the full merged size: with 45 items and pageSize 20, a page returns
      // up to 20 items but totalCount 45.
      paginginfo != null -> MediaResult.createSuccess(
        totalCount = list.size,
        mediaList = list.page(paginginfo.page, paginginfo.pageSize)
      )

      else -> MediaResult.createSuccess(
        totalCount = list.size,
        mediaList = list
      )
    }
  }

  private suspend fun fetchCombined(context: Context, request: CombinedRequest): List<LocalMediaFile> = coroutineScope {
    // Each type's request is rebuilt with its collections replaced by the combined request's, so
    // every type searches the same collections.
    val mediaList = request.mediaFileRequestMap.map{ (type, mediaRequest) ->
      async {
        fetchType(
          context = context,
          type = type,
          request = mediaRequest
          .buildUpon()
          .apply {
            clearCollections()
            addCollections(request.collections)
          }
          .build()
        )
      }
    }.awaitAll().flatMap {
      // A failed type contributes no items while the other types' items are still returned.
      when(it) {
        is MediaResult.Success<*> -> it.mediaList.filterIsInstance<LocalMediaFile>()
        is MediaResult.Failure<*> -> {//log throwable and ignore
          logThrowableWarning(it.throwable, "Something went wrong while fetching media list for combined media list", "bcl_file_picker")
          listOf()
        }
      }
    }


    val order: (LocalMediaFile)->Comparable<*>? = { file ->
      when(request.orderBy.order) {
        LocalMediaFileOrder.TITLE -> file.title
        LocalMediaFileOrder.SIZE -> file.size
        LocalMediaFileOrder.ADDED_DATE -> file.addedDate
        LocalMediaFileOrder.MODIFIED_DATE -> file.modifiedDate
      }
    }

    val sortBy: Comparator<LocalMediaFile> = when(request.orderBy.descending) {
      true -> compareByDescending(order)
      false -> compareBy(order)
    }

    // Sample items are kept out of sorting and placed before all other items.
    val groupedMedia = mediaList.groupBy { it.isSample }

    val images = mutableListOf<LocalMediaFile>()
    val videos = mutableListOf<LocalMediaFile>()
    val audioFiles = mutableListOf<LocalMediaFile>()

    // Sample items are split by kind so the output lists images, then videos, then audio, each in
    // fetch order.
    groupedMedia[true]?.forEach {
      when (it) {
        is ImageItem -> images.add(it)
        is AudioItem -> audioFiles.add(it)
        is VideoItem -> videos.add(it)
      }
    }

    val others = groupedMedia[false]?.sortedWith(sortBy) ?: listOf()
    mutableListOf<LocalMediaFile>().also {
      it.addAll(images)
      it.addAll(videos)
      it.addAll(audioFiles)
      it.addAll(others)
    }
  }

  protected open suspend fun fetchType(context: Context, type: MediaType, request: LocalMediaFileRequest): MediaResult {
    return when(type) {
      MediaType.IMAGE -> LocalImageQuery()
      MediaType.VIDEO -> MediaStoreVideoProvider()
      MediaType.AUDIO -> MediaStoreAudioProvider()
    }.run {
      // Paging is removed so each provider returns its full list; paging is applied later to the
      // merged list.
      queryPage(context, request.buildUpon().setPagingInfo(null).build(), null)
    }
  }
}
