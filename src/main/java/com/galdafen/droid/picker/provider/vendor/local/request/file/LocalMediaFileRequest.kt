/*
 * Describes a MediaStore query for local media files and a request that combines one such query
 * per media type. LocalMediaFileRequest carries a content URI, where and order-by clauses,
 * collections and sample files, and it is assembled by LocalMediaFileBuilder. CombinedRequest maps
 * each MediaType to one of these requests and adds a shared ordering and collection list. Its
 * builder fills in default requests and removes media types that physical collections exclude.
 * Both request types are written to a Parcel by hand in a fixed field order. Each createFromParcel
 * must read the fields back in exactly that order.
 */
package com.galdafen.droid.picker.provider.vendor.local.request.file

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import androidx.annotation.Keep
import bcl.util.mapOrNull
import bcl.util.newUuid
import com.galdafen.droid.common.database.query.clause.order.OrderByClause
import com.galdafen.droid.common.database.query.clause.params.chain.Chain
import com.galdafen.droid.common.database.query.clause.where.WhereClause
import com.galdafen.droid.picker.provider.media.params.MediaType
import app.paging.PagingQuery
import com.galdafen.droid.picker.provider.paging.data.PagingInfo
import com.galdafen.droid.picker.provider.vendor.local.data.collection.LocalMediaCollection
import com.galdafen.droid.picker.provider.vendor.local.data.collection.param.LocalCollectionType
import com.galdafen.droid.picker.provider.vendor.local.request.file.params.LocalMediaFileOrder
import com.galdafen.droid.picker.provider.vendor.local.request.file.params.SampleLocalMediaFile
import kotlinx.parcelize.parcelableCreator
import java.util.EnumMap
import java.util.HashSet
import java.util.UUID

/**
 * A paging query for a single content URI, and the unit that CombinedRequest holds for each media
 * type.
 */
@Keep
data class LocalMediaFileRequest(
    override val pagingInfo: PagingInfo?,
    val uri: Uri,
    val whereClause: List<WhereClause.Pair>,
    val orderByClause: List<OrderByClause>,
    val collections: List<LocalMediaCollection>,
    val sampleMediaFileList: List<SampleLocalMediaFile>,
) : PagingQuery, Parcelable {

    /**
     * Seeds a new builder with this request's values, so the caller can adjust them and build a
     * separate request.
     */
    fun buildUpon(): LocalMediaFileBuilder = LocalMediaFileBuilder(this)

    /**
     * The URI is fixed when the builder is created; every other field can be set any number of
     * times before build().
     */
    class LocalMediaFileBuilder(private val uri: Uri) {
        private var pagingInfo: PagingInfo? = null
        // The lazy collections are only allocated on first use, and build() reads all four of
        // them.
        private val whereClauses: ArrayList<WhereClause.Pair> by lazy { arrayListOf() }
        private val orderByClauses: ArrayList<OrderByClause> by lazy { arrayListOf() }
        // Because this is a set, adding a collection that equals one already held has no effect.
        // The built list follows hash iteration order, not insertion order.
        private val collectionSet: HashSet<LocalMediaCollection> by lazy { hashSetOf() }
        private val sampleFiles: ArrayList<SampleLocalMediaFile> by lazy { arrayListOf() }

        // Picks the external MediaStore table for the media type, for example VIDEO maps to
        // MediaStore.Video.Media.EXTERNAL_CONTENT_URI.
        constructor(mediaType: MediaType) : this(
            uri = when (mediaType) {
                MediaType.IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                MediaType.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                MediaType.AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            }
        )

        // Where clauses are rebuilt as new Pair objects with the same chain and a copied clause.
        // Order-by clauses are copied as well, while collections and sample files are added as the
        // same instances.
        constructor(request: LocalMediaFileRequest) : this(request.uri) {
            pagingInfo = request.pagingInfo
            request.whereClause.forEach { pair ->
                whereClauses.add(WhereClause.Pair(chain = pair.chain, clause = pair.clause.copy()))
            }
            request.orderByClause.forEach { clause ->
                orderByClauses.add(clause.copy())
            }
            collectionSet.addAll(request.collections)
            sampleFiles.addAll(request.sampleMediaFileList)
        }

        fun addCollection(collection: LocalMediaCollection): LocalMediaFileBuilder = apply {
            collectionSet.add(collection)
        }

        fun addCollections(collections: List<LocalMediaCollection>): LocalMediaFileBuilder =
            apply {
                collectionSet.addAll(collections)
            }

        // Clauses pass through copy() again here, so the request never holds the builder's stored
        // clause instances.
        fun build(): LocalMediaFileRequest = LocalMediaFileRequest(
            pagingInfo = pagingInfo,
            uri = uri,
            whereClause = whereClauses.map { WhereClause.Pair(chain = it.chain, clause = it.clause.copy()) },
            orderByClause = orderByClauses.map { it.copy() },
            collections = collectionSet.toList(),
            sampleMediaFileList = sampleFiles.toList()
        )

        fun clearCollections(): LocalMediaFileBuilder = apply { collectionSet.clear() }

        // Builds the clause first, then stores it under the given chain.
        fun addWhereClause(
            builder: WhereClause.Builder,
            chain: Chain
        ): LocalMediaFileBuilder {
            return addWhereClause(builder.build(), chain)
        }

        // Infix form that always uses Chain.NONE, as in builder whereClause clause.
        infix fun whereClause(clause: WhereClause): LocalMediaFileBuilder =
            addWhereClause(clause)

        fun addWhereClause(
            clause: WhereClause,
            chain: Chain = Chain.NONE
        ): LocalMediaFileBuilder =
            apply { whereClauses.add(WhereClause.Pair(chain = chain, clause = clause.copy())) }


        // The same chain is given both to the WhereClause.Builder and to the stored Pair.
        fun whereClause(
            column: String,
            chain: Chain = Chain.NONE,
            action: WhereClause.Builder.() -> Unit
        ): LocalMediaFileBuilder {
            return addWhereClause(WhereClause.Builder(column, chain, action), chain)
        }


        fun addOrderBy(builder: OrderByClause.Builder): LocalMediaFileBuilder =
            addOrderBy(builder.build())

        // Unlike addWhereClause, the clause is stored without copy(). The copy happens later, in
        // build().
        fun addOrderBy(clause: OrderByClause): LocalMediaFileBuilder {
            orderByClauses.add(clause)
            return this
        }


        fun addOrderBy(
            column: String,
            action: OrderByClause.Builder.() -> Unit
        ): LocalMediaFileBuilder =
            addOrderBy(OrderByClause.Builder(column, action))

        // Passing null removes any paging info that was set before.
        fun setPagingInfo(pagingInfo: PagingInfo?): LocalMediaFileBuilder = apply {
            this.pagingInfo = pagingInfo
        }
    }

    override fun describeContents(): Int = 0

    /**
     * Writes the fields in this order: a 0/1 presence flag (followed by the PagingInfo when
     * present), the URI, then a count and its items for where clauses, order-by clauses,
     * collections and sample files. createFromParcel in CREATOR reads them back in the same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        pagingInfo.let {
            if (it == null) dest.writeInt(0)
            else {
                dest.writeInt(1)
                it.writeToParcel(dest, flags)
            }
        }
        dest.writeParcelable(uri, flags)
        dest.writeInt(whereClause.size)
        whereClause.forEach { dest.writeParcelable(it, flags) }
        dest.writeInt(orderByClause.size)
        orderByClause.forEach { dest.writeParcelable(it, flags) }
        dest.writeInt(collections.size)
        // Collections are written without a class header, so the reader has to know their type in
        // advance.
        collections.forEach { it.writeToParcel(dest, flags) }
        dest.writeInt(sampleMediaFileList.size)
        sampleMediaFileList.forEach { dest.writeParcelable(it, flags) }
    }

    /**
     * Groups one LocalMediaFileRequest per media type with a shared ordering and collection list.
     * requestId tells separate builds apart.
     */
    @Keep
    data class CombinedRequest(
        override val pagingInfo: PagingInfo?,
        val requestId: UUID,
        val mediaFileRequestMap: Map<MediaType, LocalMediaFileRequest>,
        val orderBy: OrderBy,
        val collections: List<LocalMediaCollection>,
    ) : PagingQuery, Parcelable {

        fun buildUpon(): CombinedRequestBuilder = CombinedRequestBuilder(this)

        class CombinedRequestBuilder() {
            // Puts the original request instances into the map without rebuilding them.
            constructor(request: CombinedRequest) : this() {
                this.pagingInfo = request.pagingInfo
                this.orderBy = request.orderBy
                this.requestMap.putAll(request.mediaFileRequestMap)
                this.collectionSet.addAll(request.collections)
            }

            private val requestMap: EnumMap<MediaType, LocalMediaFileRequest> by lazy {
                EnumMap(MediaType::class.java)
            }

            private val collectionSet: HashSet<LocalMediaCollection> by lazy {
                hashSetOf()
            }

            private var pagingInfo: PagingInfo? = null
            private var orderBy: OrderBy? = null

            fun build(): CombinedRequest {
                // Without explicit requests, every media type gets a default request.
                val filteredMediaFileRequestMap =
                    requestMap.mapOrNull()?.toMutableMap() ?: MediaType.entries.associateWith {
                        // The default request holds only the media type's content URI, with no
                        // clauses or collections.
                        LocalMediaFileBuilder(it).build()
                    }.toMutableMap()

                // Drop the media types excluded by any physical collection.
                collectionSet.map {
                    // Example: with the three default entries and one Physical collection whose
                    // excludedTypes is {VIDEO}, only IMAGE and AUDIO remain. If every type is
                    // excluded, the map ends up empty.
                    when (val collectionType = it.collectionType) {
                        is LocalCollectionType.Physical -> collectionType.excludedTypes
                        is LocalCollectionType.Virtual -> emptySet()
                    }
                }.flatten().toSet().forEach { filteredMediaFileRequestMap.remove(it) }

                // Each build draws a new UUID, so two builds from one builder differ in requestId.
                // Without an explicit orderBy, results are sorted by MODIFIED_DATE in descending
                // order.
                return CombinedRequest(
                    pagingInfo = pagingInfo,
                    requestId = newUuid(),
                    mediaFileRequestMap = filteredMediaFileRequestMap,
                    orderBy = orderBy ?: OrderBy(LocalMediaFileOrder.MODIFIED_DATE, true),
                    collections = collectionSet.toList(),
                )
            }
        }

        @Keep
        data class OrderBy(
            val order: LocalMediaFileOrder,
            val descending: Boolean = false,
        ) : Parcelable {

            override fun describeContents(): Int = 0

            /**
             * The enum is stored by name. A parcel holding a name that LocalMediaFileOrder no
             * longer declares makes valueOf throw IllegalArgumentException when read.
             */
            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeString(order.name)
                dest.writeInt(if (descending) 1 else 0)
            }

            companion object CREATOR : Parcelable.Creator<OrderBy> {
                override fun createFromParcel(source: Parcel): OrderBy {
                    return OrderBy(
                        LocalMediaFileOrder.valueOf(source.readString()!!),
                        source.readInt() != 0
                    )
                }

                override fun newArray(size: Int): Array<out OrderBy?> = arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int = 0

        /**
         * Each map entry is written as the media type name followed by the nested request written
         * inline with no class header. The reader rebuilds it through
         * LocalMediaFileRequest.createFromParcel.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            pagingInfo.let {
                if (it == null) dest.writeInt(0)
                else {
                    dest.writeInt(1)
                    it.writeToParcel(dest, flags)
                }
            }
            dest.writeSerializable(requestId)
            dest.writeInt(mediaFileRequestMap.size)
            mediaFileRequestMap.forEach { entry ->
                dest.writeString(entry.key.name)
                entry.value.writeToParcel(dest, flags)
            }
            orderBy.writeToParcel(dest, flags)
            dest.writeInt(collections.size)
            collections.forEach { it.writeToParcel(dest, flags) }
        }

        companion object CREATOR : Parcelable.Creator<CombinedRequest> {
            override fun createFromParcel(source: Parcel): CombinedRequest {
                val pagingInfo =
                    if (source.readInt() == 0) null else PagingInfo.CREATOR.createFromParcel(source)
                // Matches the writeSerializable call for requestId in writeToParcel.
                val uuid = source.readSerializable() as UUID
                val size = source.readInt()
                // The map that is read back is a plain mutable map rather than an EnumMap, and it
                // is filled in the order the entries were written.
                val map = mutableMapOf<MediaType, LocalMediaFileRequest>()
                repeat(size) {
                    map[MediaType.valueOf(source.readString()!!)] =
                        LocalMediaFileRequest.createFromParcel(source)
                }
                val orderBy = OrderBy.createFromParcel(source)
                val collections = mutableListOf<LocalMediaCollection>()
                repeat(source.readInt()) {
                    collections.add(parcelableCreator<LocalMediaCollection>().createFromParcel(source))
                }
                return CombinedRequest(
                    pagingInfo = pagingInfo,
                    requestId = uuid,
                    mediaFileRequestMap = map,
                    orderBy = orderBy,
                    collections = collections
                )
            }

            override fun newArray(size: Int): Array<out CombinedRequest?> {
                return arrayOfNulls(size)
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<LocalMediaFileRequest> {
        /**
         * Mirrors writeToParcel step by step. A flag of 0 means no PagingInfo was written, so
         * nothing more is read for it.
         */
        override fun createFromParcel(source: Parcel): LocalMediaFileRequest {
            val pagingInfo =
                if (source.readInt() == 0) null else PagingInfo.CREATOR.createFromParcel(source)
            // The !! throws NullPointerException if the parcel holds a null URI.
            val uri =
                source.readParcelable<Uri>(LocalMediaFileRequest::class.java.classLoader)!!
            val clauseSize = source.readInt()
            // requireNotNull throws IllegalArgumentException if any where clause reads back as
            // null.
            val whereClauses = arrayListOf<WhereClause.Pair>().apply {
                repeat(clauseSize) {
                    add(
                        requireNotNull(
                            source.readParcelable<WhereClause.Pair>(
                                LocalMediaFileRequest::class.java.classLoader
                            ),
                        )
                    )
                }
            }

            val orderByClause = arrayListOf<OrderByClause>().apply {
                repeat(source.readInt()) {
                    add(
                        requireNotNull(
                            source.readParcelable<OrderByClause>(LocalMediaFileRequest::class.java.classLoader)
                        )
                    )
                }
            }
            // Uses the reified creator because collections were written through writeToParcel,
            // without the class name that readParcelable expects.
            val collections = arrayListOf<LocalMediaCollection>().apply {
                repeat(source.readInt()) {
                    add(parcelableCreator<LocalMediaCollection>().createFromParcel(source))
                }
            }
            val sampleLocalMediaFiles = arrayListOf<SampleLocalMediaFile>().apply {
                repeat(source.readInt()) {
                    add(
                        requireNotNull(
                            source.readParcelable<SampleLocalMediaFile>(
                                LocalMediaFileRequest::class.java.classLoader
                            )
                        )
                    )
                }
            }

            return LocalMediaFileRequest(
                pagingInfo = pagingInfo,
                uri = uri,
                whereClause = whereClauses,
                orderByClause = orderByClause,
                collections = collections,
                sampleMediaFileList = sampleLocalMediaFiles
            )
        }

        /**
         * Allocates an array of the requested size with every slot set to null, as
         * Parcelable.Creator requires.
         */
        override fun newArray(size: Int): Array<out LocalMediaFileRequest?> {
            return arrayOfNulls(size)
        }
    }
}
