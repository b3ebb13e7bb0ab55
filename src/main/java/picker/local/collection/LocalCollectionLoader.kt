/*
 * Builds media collections from the device MediaStore: one physical collection per parent folder
 * of the queried files, plus the virtual collections named in the request, returned in full or as
 * one page inside a MediaResult. loadPage casts the request and hands it to loadCollectionsPaged,
 * which reuses the last result when the request id matches and the call is not a refresh.
 * Otherwise queryCollections runs queryFiles once per enabled media file request, merges
 * collections of equal type, puts virtual collections in the requested order and sorts the
 * physical ones. queryFiles makes one MediaStore query grouped by folder, then builds each virtual
 * collection either from a further query or from every file already found. The cachedResult field
 * is state shared across calls and holds one request id and its collections at a time.
 */
package picker.local.collection

import app.androidext.nullIfEmpty
import com.galdafen.cropvideos.R
import picker.provider.MediaProvider
import app.content.queryWith
import android.content.Context
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import androidx.core.database.getLongOrNull
import androidx.core.database.getStringOrNull
import bcl.util.listOrNull
import bcl.util.nullIfEmpty
import bcl.util.page
import bcl.util.toFile
import com.galdafen.droid.common.database.query.clause.where.WhereClause
import com.galdafen.droid.picker.provider.collector.result.MediaResult
import com.galdafen.droid.picker.provider.media.params.MediaType
import com.galdafen.droid.picker.provider.paging.data.PagingInfo
import com.galdafen.droid.picker.provider.vendor.local.data.collection.LocalMediaCollection
import com.galdafen.droid.picker.provider.vendor.local.data.collection.param.LocalCollectionType
import com.galdafen.droid.picker.provider.vendor.local.data.collection.param.LocalVirtualCollection
import com.galdafen.droid.picker.provider.vendor.local.data.file.audio.LocalAudio
import com.galdafen.droid.picker.provider.vendor.local.request.collection.LocalMediaCollectionRequest
import com.galdafen.droid.picker.provider.vendor.local.request.collection.params.LocalCollectionOrder
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Both query steps are protected open, so a subclass can replace them and still use the caching
 * and paging of loadCollectionsPaged.
 */
open class LocalCollectionLoader : MediaProvider {
    /**
     * Pairs the request id with the collections from its last successful query. A query under a
     * different id replaces it, and a failed query clears it.
     */
    private var cachedResult: Pair<UUID, List<LocalMediaCollection>>? = null

    /**
     * The cast sits outside the try in loadCollectionsPaged, so a request of another type throws
     * ClassCastException instead of returning a failure result.
     */
    override suspend fun loadPage(
        context: Context, request: Any, info: PagingInfo?
    ): MediaResult = loadCollectionsPaged(context, request as LocalMediaCollectionRequest, info)

    /**
     * Reuses the cached collections of the same request id unless the request type is 0,
     * then pages the result when [info] is given.
     */
    @Throws
    suspend fun loadCollectionsPaged(
        context: Context, request: LocalMediaCollectionRequest, info: PagingInfo?
    ): MediaResult {
        // The field is read once into a local, so the id that is checked and the list that is
        // reused come from the same pair.
        val data = cachedResult
        // A missing info, missing extras or missing key all give -1. Only an explicit request type
        // of 0 forces a new query; for example, page 2 with no extras reuses the cache.
        val isRefresh = (info?.extras?.getInt("extra_request_type") ?: -1) == 0
        val collections =
            if (data != null && data.first == request.requestId && !isRefresh) data.second
            else try {
                queryCollections(context, request).also { cachedResult = request.requestId to it }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops as it should. Without this, the
                // Exception branch below would turn it into a failure result.
                throw e
            } catch (e: Exception) {
                // Clearing the cache means the next call queries again instead of serving
                // collections from an earlier request.
                cachedResult = null
                return MediaResult.createFailure(e)
            }
        // The total passed is always the size of the full list, even when only one page of it is
        // returned. Without info, the whole list is the payload.
        return info?.let {
            val page = collections.page(it.page, it.pageSize)
            MediaResult.createSuccess(collections.size, page)
        } ?: MediaResult.createSuccess(collections.size, collections)
    }

    @Throws
    protected open suspend fun queryCollections(
        context: Context, request: LocalMediaCollectionRequest
    ): List<LocalMediaCollection> = coroutineScope {
        // Disabled requests are skipped. If none are enabled, nothing is queried and only the
        // empty fallback below can fill the list.
        val queryRequests = request.mediaFileRequestList
            .filter { it.enabled }
        val collections = queryRequests
            .map { queryRequest ->
                async {
                    // Each request runs as an async child of coroutineScope, so a failure in one
                    // cancels the others and reaches the catch in loadCollectionsPaged. queryFiles
                    // blocks, so the children overlap only if the caller's dispatcher has more
                    // than one thread.
                    queryFiles(context, request, queryRequest)
                }
            }
            .awaitAll()
            .flatten()
            .groupBy { it.collectionType }
            .let {
                val virtuals = mutableListOf<LocalMediaCollection>()
                val physicals = mutableListOf<LocalMediaCollection>()
                it.forEach { (k, v) ->
                    v.ifEmpty { return@forEach }
                    // The first entry of a group supplies the title and cover of the merged
                    // collection.
                    val collection = v.first()
                    // Collections of the same type are merged into one
                    val collection2 = if (v.size == 1) null
                    else {
                        // Ids are concatenated without removing duplicates. For example, groups
                        // holding [1, 2] and [2, 3] merge into [1, 2, 2, 3].
                        val getIds = v
                            .flatMap { v -> v.mediaFileIdList }
                        LocalMediaCollection(collection.title, collection.collectionType, getIds, collection.featureArtUri)
                    }
                    when (k) {
                        is LocalCollectionType.Physical -> {
                            collection2?.also(physicals::add) ?: physicals.add(collection)
                        }

                        is LocalCollectionType.Virtual -> {
                            collection2?.also(virtuals::add) ?: virtuals.add(collection)
                        }
                    }
                }
                val list = mutableListOf<LocalMediaCollection>()
                val orderedBy = request.orderBy
                // The key is either the title or the file count, and descending reverses that
                // order. This comparator is applied only to physical collections.
                val selector: (LocalMediaCollection) -> Comparable<*> = {
                    when (orderedBy.order) {
                        LocalCollectionOrder.TITLE -> it.title
                        LocalCollectionOrder.NUMBER_OF_MEDIA_FILES -> it.numberOfMediaFiles
                    }
                }
                val comparator: Comparator<LocalMediaCollection> =
                    if (orderedBy.descending) compareByDescending(selector)
                    else compareBy(selector)

                // Virtual collections follow the order of request.virtualCollections, matched by
                // collection type. A virtual whose type matches no requested collection is
                // dropped.
                list.addAll(
                    virtuals.toSet()
                        .let { result ->
                            val orderedCollections = request.virtualCollections
                                .map { LocalCollectionType.Virtual(it) }
                            // If two virtual collections share a type, the last one wins in this
                            // map.
                            val map = result.associateBy { it.collectionType }
                            // Walks request.virtualCollections in order and keeps the collection
                            // found for each type. The requested order therefore decides how
                            // virtual collections are placed, not the orderBy setting.
                            orderedCollections.mapNotNull { map[it] }
                        }
                )
                // Physical collections always come after all the virtual ones.
                list.addAll(physicals.sortedWith(comparator))
                // Nothing found: an empty collection for the first virtual collection
                if (list.isEmpty() && request.virtualCollections.isNotEmpty()) {
                    val virtual = request.virtualCollections.first()
                    // The literal "Unknown" is used here, not a string resource. For example, a
                    // request whose first virtual collection has an empty name and where no files
                    // were found yields one empty collection titled "Unknown".
                    val name: String = virtual.name.nullIfEmpty() ?: "Unknown"
                    LocalMediaCollection(
                        name, LocalCollectionType.Virtual(virtual), emptyList<Long>(), Uri.EMPTY
                    ).let { list.add(it) }
                }
                list
            }
        collections
    }

    @Throws
    protected open fun queryFiles(
        context: Context,
        request: LocalMediaCollectionRequest,
        query: LocalMediaCollectionRequest.MediaFileRequest
    ): List<LocalMediaCollection> {
        // The when is exhaustive over MediaType, so each media type maps to its own external
        // content URI.
        val contentUri = when (query.mediaType) {
            MediaType.IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            MediaType.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            MediaType.AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        }

        // Rows are filtered by the request's where clause and come newest-modified first. If the
        // query returns null, the result is an empty list and no virtual collections are built.
        val cursor = context.contentResolver
            .queryWith(contentUri) {
                selectBlock {
                    addColumn(MediaStore.MediaColumns._ID)
                    addColumn(MediaStore.MediaColumns.DATA)
                    if (query.mediaType == MediaType.AUDIO) {
                        addColumn(MediaStore.Audio.Media.ALBUM_ID)
                    }
                }
                addWhereClauses(query.whereClause)
                orderByColumn(MediaStore.MediaColumns.DATE_MODIFIED) { setDescending() }
            } ?: return emptyList()

        val parentsMap = HashMap<String, File>()
        val coversMap = HashMap<String, Uri>()
        val filesMap = HashMap<String, HashSet<Long>>()

        cursor.use {
            while (it.moveToNext()) {
                // Rows are skipped when the path is null, the path has no parent, or the id is
                // null.
                val parent: File =
                    it.getStringOrNull(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
                        ?.let { it.toFile().parentFile }
                        ?: continue
                val id = it.getLongOrNull(it.getColumnIndexOrThrow(MediaStore.MediaColumns._ID))
                    ?: continue
                val parentKey = parent.absolutePath

                // The File object kept for a folder is the one from its first row.
                if (!parentsMap.containsKey(parentKey))
                    parentsMap[parentKey] = parent

                // Rows arrive newest first, so a folder's cover normally comes from its first row
                // and is kept for later rows. Audio uses the album artwork URI with album id 0
                // when the id is missing; other types use the item's own URI.
                val uri = coversMap[parentKey]?.nullIfEmpty()
                    ?: if (query.mediaType == MediaType.AUDIO) {
                        val albumId = it.getLongOrNull(
                            it.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
                        ) ?: 0L
                        // Album content uri instead
                        ContentUris.withAppendedId(LocalAudio.ARTWORK_URI, albumId)
                    } else ContentUris.withAppendedId(contentUri, id)

                coversMap[parentKey] = uri

                // A set per folder drops ids that repeat within that folder.
                val files: HashSet<Long> =
                    filesMap.getOrElse(parentKey) { return@getOrElse hashSetOf<Long>() }
                        .apply { add(id) }

                // Storing the set back is needed only when getOrElse has just created it.
                filesMap[parentKey] = files
            }
        }

        // One Physical collection is made per folder, named after the folder. HashMap iteration
        // order is unspecified, which is why queryCollections sorts the physical collections
        // afterwards.
        val collections = parentsMap.map { e ->
            val excludedTypes = request.excludedTypes
            LocalMediaCollection(
                e.value.name,
                LocalCollectionType.Physical(e.value, excludedTypes),
                filesMap[e.key]?.toList() ?: emptyList(),
                coversMap[e.key] ?: Uri.EMPTY
            )
        }.toMutableList()

        if (request.virtualCollections.isNotEmpty()) {
            // The ids of every folder are joined in map iteration order, not by date. The shared
            // cover is the first cover in that order.
            val filelistForAllCollection = filesMap.values.flatMap { it.toList() }
            val coverForAllCollection = coversMap.values.firstOrNull()

            request.virtualCollections.forEach { vCollection ->
                val fileIdList: MutableList<Long> = mutableListOf()
                var firstFileIdCover: Uri? = null

                // Builds the virtual collection, or null when it holds no files
                fun virtualCollection(stringRes: Int): LocalMediaCollection? {
                    if (fileIdList.isEmpty()) return null
                    val name: String = vCollection.name.nullIfEmpty() ?: context.getString(stringRes)
                    return LocalMediaCollection(
                        name,
                        LocalCollectionType.Virtual(vCollection),
                        fileIdList.toList(),
                        firstFileIdCover ?: Uri.EMPTY
                    )
                }

                // A virtual collection with no query, or whose where clause listOrNull turns into
                // null, takes the else branch and reuses every file found above.
                val whereClause: List<WhereClause.Pair>? = vCollection.query?.whereClause
                    ?.listOrNull()
                // When the query is null, it uses the files of all collections found above
                if (whereClause != null) {
                    // This query has no ordering, so the cover comes from whichever row the
                    // provider returns first. A null cursor leaves the list empty, and the
                    // collection is then dropped.
                    context.contentResolver.queryWith(contentUri) {
                        selectBlock {
                            addColumn(MediaStore.MediaColumns._ID)
                            if (query.mediaType == MediaType.AUDIO)
                                addColumn(MediaStore.Audio.Media.ALBUM_ID)
                        }
                        addWhereClauses(whereClause)
                    }?.use {
                        while (it.moveToNext()) {
                            val id = it.getLongOrNull(it.getColumnIndexOrThrow(MediaStore.MediaColumns._ID))
                                ?: continue

                            // Only the first row with an id sets the cover; the rows after it only
                            // add ids.
                            if (firstFileIdCover == null)
                                firstFileIdCover = if (query.mediaType == MediaType.AUDIO) {
                                    val albumId = it.getLongOrNull(
                                        it.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
                                    ) ?: 0L

                                    // Album content uri instead
                                    ContentUris.withAppendedId(LocalAudio.ARTWORK_URI, albumId)
                                } else ContentUris.withAppendedId(contentUri, id)

                            fileIdList.add(id)
                        }
                    }
                } else {
                    fileIdList.addAll(filelistForAllCollection)
                    firstFileIdCover = coverForAllCollection
                }

                // Image, Video and Audio apply only when the request's media type matches. Every
                // branch yields null when there are no files, either through its own check or
                // through virtualCollection, which returns null for an empty list. A name set on
                // the request takes precedence over the string resource.
                val collection: LocalMediaCollection? = when (vCollection) {
                    is LocalVirtualCollection.Recent -> {
                        if (fileIdList.isEmpty()) null
                        else virtualCollection(R.string.media_recent)
                    }

                    is LocalVirtualCollection.All -> {
                        virtualCollection(R.string.media_all)
                    }

                    is LocalVirtualCollection.Image -> {
                        // Not this media type
                        if (MediaType.IMAGE != query.mediaType || fileIdList.isEmpty()) null
                        else virtualCollection(R.string.media_images)
                    }

                    is LocalVirtualCollection.Video -> {
                        // Not this media type
                        if (MediaType.VIDEO != query.mediaType || fileIdList.isEmpty()) null
                        else virtualCollection(R.string.media_videos)
                    }

                    is LocalVirtualCollection.Audio -> {
                        // Not this media type
                        if (MediaType.AUDIO != query.mediaType || fileIdList.isEmpty()) null
                        else virtualCollection(R.string.media_audios)
                    }
                }

                // When null, there are no element to be added.
                collection?.also { collections.add(it) }
            }
        }

        // Physical collections come first and virtual ones are appended after them.
        // queryCollections later merges them and puts them in their final order.
        return collections
    }
}
