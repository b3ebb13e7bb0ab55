/*
 * Loads pages of local media for a picker by merging files supplied by a subclass with rows from a
 * MediaStore content-resolver query. queryPage checks permission, builds the query from the
 * request's where/order clauses, a virtual collection's own query, or directory-path filters for
 * physical collections, then runs it. It fills each page with native items first and then cursor
 * rows, dropping zero-size rows and rows outside the collections' id lists. resolveFilePair turns
 * a cursor row into an absolute and a relative File according to SDK level, caching the
 * StorageManager and volume roots between calls. Subclasses supply row conversion, extra columns,
 * the permission check and the native file list.
 */
package app.picker.local

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.storage.StorageManager
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import app.androidext.isSdkAtLeast
import app.content.runQuery
import app.log.logThrowableError
import bcl.util.toFile
import bcl.util.listOrNull
import bcl.util.page
import bcl.util.pageCount
import com.galdafen.droid.common.database.query.ContentResolverQuery
import com.galdafen.droid.common.database.query.clause.params.chain.Chain
import com.galdafen.droid.common.database.query.clause.select.SelectClause
import com.galdafen.droid.picker.provider.collector.result.MediaResult
import com.galdafen.droid.picker.provider.paging.data.PagingInfo
import com.galdafen.droid.picker.provider.vendor.local.data.collection.param.LocalCollectionType
import com.galdafen.droid.picker.provider.vendor.local.data.collection.param.LocalVirtualCollection
import com.galdafen.droid.picker.provider.vendor.local.data.file.LocalMediaFile
import com.galdafen.droid.picker.provider.vendor.local.request.file.LocalMediaFileRequest
import com.galdafen.droid.picker.provider.vendor.local.request.file.params.LocalMediaFileOrder
import java.io.File
import picker.provider.MediaProvider

abstract class LocalMediaFileLoader : MediaProvider {

    /**
     * Pairs a row's full path with its path under the volume root; both fall back to the root
     * separator when the row lacks the needed columns.
     */
    data class FileWrapper(
        val absoluteFile: File,
        val relativeFile: File,
    )

    /**
     * Fetched on the first resolveFilePair call and kept; if the system returns null it is fetched
     * again on the next call.
     */
    private var storageManager: StorageManager? = null
    /**
     * Maps a row's VOLUME_NAME value to a root directory; an entry is stored only when a root was
     * actually found.
     */
    private val volumeRootCache: HashMap<String, File> by lazy { HashMap() }

    /**
     * Called once per scanned cursor row in queryPage with the query's uri; the returned size and
     * mediaStoreId decide whether the row is kept.
     */
    protected abstract fun createMediaFile(
        context: Context,
        mediaUri: Uri,
        cursor: Cursor,
    ): LocalMediaFile

    /**
     * Added to the select clause after duplicates are removed by toSet.
     */
    protected abstract fun getExtraColumns(): List<String>

    /**
     * When false, queryPage returns a SecurityException failure before any query runs.
     */
    protected abstract fun hasMediaPermission(
        context: Context
    ): Boolean

    /**
     * These items come before all cursor rows in the paged result, and their count is added to the
     * total.
     */
    protected abstract fun listFiles(
        context: Context,
        request: LocalMediaFileRequest,
    ): List<LocalMediaFile>

    private fun fetchFiles(
        context: Context,
        request: LocalMediaFileRequest,
    ): List<LocalMediaFile> {
        return listFiles(context, request)
    }

    /**
     * The cast runs before queryPage's try block, so a request of any other type throws
     * ClassCastException to the caller instead of producing a failure result.
     */
    override suspend fun loadPage(
        context: Context,
        request: Any,
        pagingInfo: PagingInfo?
    ): MediaResult {
        return queryPage(context, request as LocalMediaFileRequest, pagingInfo)

    }

    protected fun resolveFilePair(
        cursor: Cursor,
        context: Context,
        mediaUri: Uri,
    ): FileWrapper {
        val storageManager = storageManager ?: ContextCompat.getSystemService(context, StorageManager::class.java).also {
            storageManager = it
        }

        // Each branch yields (relative file, absolute file)
        val (resolvedRelativeFile, resolvedAbsoluteFile) = if (SDK_INT >= Build.VERSION_CODES.R) {
            val volumeNameIndex = cursor.getColumnIndexOrThrow(
                MediaStore.Images.Media.VOLUME_NAME
            )
            val volumeName = if (cursor.isNull(volumeNameIndex)) null
            else cursor.getString(volumeNameIndex)
            // A null volume name skips the lookup; otherwise the root comes from the volume
            // holding mediaUri and is cached under this row's volume name.
            val volumeRoot = volumeName?.let { vn ->
                (volumeRootCache[vn]
                    ?: storageManager?.getStorageVolume(mediaUri)?.directory
                        ?.also { root -> volumeRootCache[vn] = root })
            }

            // Returns at once, so an unknown volume yields the root separator for both paths.
            if (volumeRoot == null) return FileWrapper(
                absoluteFile = File(File.separator),
                relativeFile = File(File.separator),
            )
            else {
                val displayNameIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                val displayName = if(cursor.isNull(displayNameIndex)) null
                else cursor.getString(displayNameIndex)

                val relativePathIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)
                val relativePath = if(cursor.isNull(relativePathIndex)) null
                else cursor.getString(relativePathIndex)
                // A missing or blank name or path gives the root-separator pair, not a partial
                // path.
                if (displayName.isNullOrBlank() || relativePath.isNullOrBlank()) {
                    (File(File.separator) to File(File.separator))
                } else {
                    File(relativePath, displayName) to File(
                        File(volumeRoot, relativePath), displayName
                    )
                }
            }
        } else if (isSdkAtLeast(Build.VERSION_CODES.Q)) {
            val dataColumnIndex = cursor.getColumnIndexOrThrow(
                MediaStore.Images.Media.DATA
            )
            val filePath = if (cursor.isNull(dataColumnIndex)) null
            else cursor.getString(dataColumnIndex)

            val relativePathIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)
            val relativePath = if(cursor.isNull(relativePathIndex)) null
            else cursor.getString(relativePathIndex)

            val file = if(filePath != null) filePath.toFile() else null
            val relativeFile = relativePath?.toFile()

            when {
                // Without DATA the relative directory alone is kept, if present, and the absolute
                // path is the root.
                file == null -> (relativeFile ?: File("/")) to File("/")
                else -> when {
                    relativeFile == null -> File("/") to file
                    else -> relativeFile.resolve(file.name) to file
                }
            }
        } else {
            val dataColumnIndex = cursor.getColumnIndexOrThrow(
                MediaStore.Images.Media.DATA
            )
            val filePath = if (cursor.isNull(dataColumnIndex)) null
            else cursor.getString(dataColumnIndex)
            filePath?.let { File(it) to File(it) } ?: (File("/") to File("/"))
        }

        return FileWrapper(
            absoluteFile = resolvedAbsoluteFile,
            relativeFile = resolvedRelativeFile
        )
    }

    suspend fun queryPage(
        context: Context,
        request: LocalMediaFileRequest,
        pagingInfo: PagingInfo?
    ): MediaResult {
        // Checked before the try block, so no query is built without permission.
        if (hasMediaPermission(context).not()) return MediaResult.createFailure(
            SecurityException("Runtime media permission is not granted!")
        )

        // Any exception while building, querying or reading rows becomes a failure result.
        return try {
            val args = ContentResolverQuery.Builder(request.uri).apply {
                addSelectClause(buildSelectClause())
                when {
                    // Without collections the request's own where and order clauses are used
                    // unchanged.
                    request.collections.isEmpty() -> {
                        addWhereClauses(request.whereClause)
                        addOrderByClauses(request.orderByClause)
                    }
                    request.collections.isNotEmpty() -> {
                        val collectionGroups = request.collections.toList()
                        val virtualCollectionGroups = collectionGroups.filter {
                            it.collectionType is LocalCollectionType.Virtual
                        }

                        // Both unsupported combinations are only logged; processing goes on with
                        // the first virtual collection.
                        if (virtualCollectionGroups.size > 1)
                            logThrowableError(
                                IllegalArgumentException("Multiple virtual collection is not supported!"),
                                tag = "bcl_file_picker"
                            )

                        if (virtualCollectionGroups.isNotEmpty() && collectionGroups.size > 1)
                            logThrowableError(
                                IllegalArgumentException("Combined virtual and physical collection is not supported!"),
                                tag = "bcl_file_picker"
                            )

                        virtualCollectionGroups.firstOrNull()?.collectionType?.let { collectionType ->
                            if (collectionType is LocalCollectionType.Physical)
                                logThrowableError(IllegalArgumentException("Invalid collection"), tag = "bcl_file_picker")

                            if (collectionType is LocalCollectionType.Virtual) {
                                val virtualCollection = collectionType.collection
                                val query = virtualCollection.query

                                // The virtual collection's where clauses replace the request's;
                                // the request's clauses apply only when the collection gives none.
                                val whereClauses = query?.whereClause?.listOrNull()
                                if (whereClauses != null) addWhereClauses(whereClauses)
                                else addWhereClauses(request.whereClause)

                                when (virtualCollection) {
                                    is LocalVirtualCollection.Recent -> {
                                        orderByColumn(MediaStore.Files.FileColumns.DATE_MODIFIED) {
                                            setDescending(true)
                                        }
                                    }
                                    else -> {
                                        // Maps the collection's order to a MediaStore column, with
                                        // newest-modified first as the default.
                                        val orderBy = query?.orderBy
                                        if (orderBy != null) {
                                            orderByColumn(
                                                when (orderBy.order) {
                                                    LocalMediaFileOrder.ADDED_DATE -> MediaStore.Files.FileColumns.DATE_ADDED
                                                    LocalMediaFileOrder.MODIFIED_DATE -> MediaStore.Files.FileColumns.DATE_MODIFIED
                                                    LocalMediaFileOrder.SIZE -> MediaStore.Files.FileColumns.SIZE
                                                    LocalMediaFileOrder.TITLE -> MediaStore.Files.FileColumns.TITLE
                                                }
                                            ) { setDescending(orderBy.descending) }
                                        } else orderByColumn(MediaStore.Files.FileColumns.DATE_MODIFIED) {
                                            setDescending(true)
                                        }
                                    }
                                }
                            }
                        } ?: run {
                            addWhereClauses(request.whereClause)
                            addOrderByClauses(request.orderByClause)
                            whereColumn(MediaStore.Images.Media.DATA, Chain.AND) {
                                val collectionType =
                                    collectionGroups.first().collectionType as LocalCollectionType.Physical
                                endsWith(collectionType.directory.path)
                                collectionGroups.forEach { collectionGroup ->
                                    val cti =
                                        collectionGroup.collectionType as LocalCollectionType.Physical
                                    addOrClause(MediaStore.Images.Media.DATA) {
                                        endsWith(cti.directory.path)
                                    }
                                }
                            }
                        }
                    }
                }
            }.build()


            // A null cursor gives a "No valid cursor" failure.
            context.contentResolver.runQuery(args)?.let { cursor ->
                val nativeItems = mutableListOf<LocalMediaFile>().apply {
                    addAll(fetchFiles(context, request))
                }

                // Starts as cursor rows plus native items and drops by one for each row skipped
                // while scanning, so rows past the page are still counted.
                var itemCount = cursor.count + nativeItems.size


                // lastIndex is clamped to at least firstIndex and at most the last item; e.g.
                // start 40, page size 20, 50 items gives 59 clamped to 49. Without paging info it
                // spans every item.
                val firstIndex = pagingInfo?.windowStartIndex ?: 0
                val lastIndex = (firstIndex + (pagingInfo?.pageSize?.minus(1) ?: itemCount - 1))
                    .coerceIn(firstIndex, (itemCount - 1).coerceAtLeast(firstIndex))

                val items = mutableListOf<LocalMediaFile>()

                // With no paging info the whole native list forms page 1.
                val pageSize = pagingInfo?.pageSize ?: Int.MAX_VALUE
                val page = pagingInfo?.page ?: 1

                // Check if the page is in bound
                val nativePageCount =
                    if (nativeItems.size > pageSize) nativeItems.pageCount(pageSize)
                    else 1

                // Native items are added only for pages within the native page count.
                if(page <= nativePageCount) {
                    nativeItems.page(page, pageSize).let(items::addAll)
                }

                // If native items already reach lastIndex, the page is returned without reading
                // the cursor; e.g. start 0, last 19 and 20 native items returns those 20.
                if(items.size + firstIndex > lastIndex) {
                    cursor.close()
                    return MediaResult.createSuccess(
                        totalCount = itemCount.coerceAtLeast(0),
                        mediaList = items
                    )
                }

                // Ids from all collections are merged; collections that list no ids yield only the
                // native items.
                val validMediaIds = request.collections.map { it.mediaFileIdList }.flatten().toSet()
                if(request.collections.isNotEmpty() && validMediaIds.isEmpty()) {
                    cursor.close()
                    return MediaResult.createSuccess(
                        totalCount = itemCount.coerceAtLeast(0),
                        mediaList = items
                    )
                }

                // Cursor rows to skip are the window start minus the native items before it; e.g.
                // start 40 with 25 native items skips 15 rows.
                val offset = (firstIndex - nativeItems.size).coerceAtLeast(0)

                // From the before-first position, move(15) lands on row 14, so the first
                // moveToNext reads row 15.
                cursor.move(offset)

                // use closes the cursor whether the loop ends normally, breaks or throws.
                return cursor.use {
                    while (it.moveToNext()) {
                        val file = createMediaFile(context, args.uri, it)
                        // Rows of size zero, or absent from a non-empty id set, are dropped; an
                        // empty id set accepts every row.
                        if (file.size > 0 && (validMediaIds.isEmpty() || validMediaIds.contains(file.mediaStoreId))) {
                            items.add(file)
                            // Reading stops once the page reaches lastIndex.
                            if (items.size + firstIndex > lastIndex) break
                        } else {
                            itemCount--
                        }

                    }
                    MediaResult.createSuccess(
                        totalCount = itemCount.coerceAtLeast(0),
                        mediaList = items
                    )
                }
            } ?: MediaResult.createFailure(
                RuntimeException("No valid cursor found!")
            )
        } catch (e: Exception) {
            MediaResult.createFailure(e)
        }
    }

    protected open fun buildSelectClause(): SelectClause {
        return SelectClause.create {
            val commonFields = getExtraColumns().toSet()
            commonFields.forEach { addColumn(it) }
            // resolveFilePair reads these columns with getColumnIndexOrThrow on Q and above, so
            // the query must select them.
            if(isSdkAtLeast(Build.VERSION_CODES.Q)) {
                addColumn(MediaStore.MediaColumns.VOLUME_NAME)
                addColumn(MediaStore.MediaColumns.DISPLAY_NAME)
                addColumn(MediaStore.MediaColumns.RELATIVE_PATH)
            }
            // DATA is always selected because the pre-Q paths and the physical-collection filter
            // read it.
            addColumn(MediaStore.Images.Media.DATA)
        }
    }
}
