package com.galdafen.droid.picker.provider.vendor.local.request.collection

import android.os.Parcelable
import androidx.annotation.Keep
import bcl.util.newUuid
import app.paging.PagingQuery
import com.galdafen.droid.common.database.query.clause.params.chain.Chain
import com.galdafen.droid.common.database.query.clause.where.WhereClause
import com.galdafen.droid.picker.provider.media.params.MediaType
import com.galdafen.droid.picker.provider.paging.data.PagingInfo
import com.galdafen.droid.picker.provider.vendor.local.data.collection.param.LocalVirtualCollection
import com.galdafen.droid.picker.provider.vendor.local.data.collection.param.VirtualQuery
import com.galdafen.droid.picker.provider.vendor.local.request.collection.params.LocalCollectionOrder
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import java.util.UUID

@Keep
@Parcelize
data class LocalMediaCollectionRequest(
    override val pagingInfo: PagingInfo?,
    val requestId: UUID,
    val mediaFileRequestList: List<MediaFileRequest>,
    val virtualCollections: List<LocalVirtualCollection>,
    val excludedTypes: Set<MediaType>,
    val orderBy: OrderBy
) : PagingQuery, Parcelable {

    // Every media type that is not excluded
    @IgnoredOnParcel
    val includedTypes: Set<MediaType> by lazy {
        // Complement of excludedTypes over MediaType.entries; if every type is excluded this is
        // empty. It is not parcelled, so after unparcelling it is rebuilt lazily from
        // excludedTypes.
        hashSetOf<MediaType>().apply {
            MediaType.entries.forEach { type ->
                if (type !in excludedTypes) {
                    add(type)
                }
            }
        }
    }

    /**
     * Where clauses for one media type; when enabled is false, the type was excluded.
     */
    @Keep
    @Parcelize
    data class MediaFileRequest(
        val mediaType: MediaType,
        val whereClause: List<WhereClause.Pair>,
        val enabled: Boolean
    ) : Parcelable

    /**
     * Defaults to ascending when descending is not given.
     */
    @Keep
    @Parcelize
    data class OrderBy(
        val order: LocalCollectionOrder,
        val descending: Boolean = false
    ) : Parcelable

    // region BUILDER
    class Builder {

        private var pagingInfo: PagingInfo? = null
        private val excludedTypeSet by lazy { hashSetOf<MediaType>() }
        private var orderBy: OrderBy? = null
        /**
         * Per-type clause lists; build() looks them up by MediaType.entries, so the order of keys
         * here does not decide output order.
         */
        private val clauseMap: LinkedHashMap<MediaType, ArrayList<WhereClause.Pair>> by lazy { linkedMapOf() }
        /**
         * Linked set keeps virtual collections in the order they were added.
         */
        private val virtualCollectionSet by lazy { linkedSetOf<LocalVirtualCollection>() }

        /**
         * Excludes a specific media type from the request.
         *
         * After invoking this method, the [MediaFileRequest] of the specified type is built as disabled.
         *
         * @param type The [MediaType] to exclude from the request.
         * @return The [Builder] instance to allow for method chaining.
         */
        fun exclude(type: MediaType): Builder {
            // Excluding the same type twice has no further effect; its where clauses are still
            // kept and passed into the disabled MediaFileRequest.
            excludedTypeSet.add(type)
            return this
        }

        /**
         * Adds a configured where clause for a specific [Chain] to the query.
         *
         * This method constructs a [WhereClause] from the provided [builder] and associates it with the
         * given [type] and [chain].
         *
         * @param type The [MediaType] to associate with the where clause.
         * @param builder The [WhereClause.Builder] used to build the clause.
         * @param chain The [Chain] to be associated with this clause.
         * @return The [Builder] instance for method chaining.
         */
        fun where(type: MediaType, builder: WhereClause.Builder, chain: Chain) : Builder {
            // The clause is built now, so changes made to the builder afterwards are not
            // reflected.
            return addWhereClause(type, builder.build(), chain)
        }

        /**
         * Appends a copy of a where clause to the clauses of the given media type.
         *
         * @param type The [MediaType] to associate with the where clause.
         * @param where The [WhereClause] object containing the query conditions.
         * @param chain The [Chain] operator used to link this clause to others.
         * @return The [Builder] instance for method chaining.
         */
        fun addWhereClause(
            type: MediaType,
            where: WhereClause,
            chain: Chain
        ) : Builder {
            // A type without clauses gets a new list here, which is not yet in the map, so it must
            // be stored back below.
            val clause = clauseMap[type] ?: arrayListOf()
            clause.add(
                WhereClause.Pair(
                    chain = chain,
                    clause = where.copy()
                )
            )
            // Clauses stay in call order per type, so each chain joins its clause to the one added
            // before it.
            clauseMap[type] = clause
            return this
        }

        /**
         * Creates and adds a where clause for a specific media [column].
         *
         * This method simplifies clause creation by taking the [column] name and a configuration
         * lambda to define the logic.
         *
         * @param type The [MediaType] to apply the clause to.
         * @param column The database column name to query against.
         * @param chain The [Chain] operator to use, defaulting to [Chain.NONE].
         * @param action A lambda block to configure the [WhereClause.Builder].
         * @return The [Builder] instance for method chaining.
         */
        fun whereColumn(
            type: MediaType,
            column: String,
            chain: Chain = Chain.NONE,
            action: WhereClause.Builder.() -> Unit
        ) : Builder {
            // The same chain goes both into the clause builder and onto the stored Pair.
            return where(
                type = type,
                builder = WhereClause.Builder(column,chain,action),
                chain
            )
        }

        /**
         * Adds a virtual collection definition to the request.
         *
         * @param name The name of the collection.
         * @param includeAllKeyword If true, adds a [LocalVirtualCollection.All] with [name] and [query].
         * @param excludeDefaultAllCollection If true, removes any [LocalVirtualCollection.All] collections previously added.
         * @param query The configuration query for this collection.
         * @return The [Builder] instance for method chaining.
         */
        fun addVirtualCollection(
            name: String?,
            includeAllKeyword: Boolean,
            excludeDefaultAllCollection: Boolean,
            query: VirtualQuery?
        ): Builder {
            // Removal runs before the add, so with both flags set the new All collection survives
            // and replaces every earlier one; with only this flag set, the call just clears them.
            if (excludeDefaultAllCollection) {
                virtualCollectionSet.removeAll {
                    it is LocalVirtualCollection.All
                }
            }
            // Nothing is added when this is false, so name and query are dropped in that case.
            if (includeAllKeyword) {
                virtualCollectionSet.add(
                    LocalVirtualCollection.All(
                        title = name,
                        query = query
                    )
                )
            }
            return this
        }

        /**
         * Configures and adds a virtual collection using a builder block.
         *
         * This is a convenience method that wraps [addVirtualCollection] to allow defining
         * the query configuration inline.
         *
         * @param name The name of the collection.
         * @param includeAllKeyword If true, adds a [LocalVirtualCollection.All] collection.
         * @param excludeDefaultAllCollection If true, removes previous [LocalVirtualCollection.All] collections.
         * @param builder The lambda block to configure the [VirtualQuery].
         * @return The [Builder] instance for method chaining.
         */
        fun configureVirtualCollection(
            name: String? = null,
            includeAllKeyword: Boolean = true,
            excludeDefaultAllCollection: Boolean = true,
            builder: VirtualQuery.Builder.() -> Unit,
        ): Builder {
            // The VirtualQuery is built once per call, before any All collections are removed or
            // added.
            return addVirtualCollection(
                name,
                includeAllKeyword,
                excludeDefaultAllCollection,
                VirtualQuery.Builder().apply(builder).build()
            )
        }

        /**
         * Builds a [LocalMediaCollectionRequest] with the configured parameters.
         *
         * If no order is specified, defaults to sorting by [LocalCollectionOrder.TITLE].
         * A [MediaFileRequest] is created for every [MediaType], enabled unless the type was excluded.
         *
         * @return The configured [LocalMediaCollectionRequest].
         */
        fun build(): LocalMediaCollectionRequest {
            // One MediaFileRequest per MediaType, in MediaType.entries order, so excluded types
            // still appear, only disabled. Each build() call gets a fresh requestId.
            return LocalMediaCollectionRequest(
                pagingInfo = pagingInfo,
                requestId = newUuid(),
                mediaFileRequestList = MediaType.entries.map { type ->
                    MediaFileRequest(
                        mediaType = type,
                        whereClause = clauseMap[type]?.toList() ?: listOf(),
                        enabled = type !in excludedTypeSet
                    )
                },
                virtualCollections = virtualCollectionSet.toMutableList(),
                excludedTypes = excludedTypeSet.toMutableSet(),
                orderBy = orderBy ?: OrderBy(
                    order = LocalCollectionOrder.TITLE
                )
            )
        }

    }
    // endregion
}
