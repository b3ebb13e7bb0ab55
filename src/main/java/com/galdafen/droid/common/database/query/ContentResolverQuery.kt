package com.galdafen.droid.common.database.query

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.galdafen.droid.common.database.query.clause.order.OrderByClause
import com.galdafen.droid.common.database.query.clause.params.chain.Chain
import com.galdafen.droid.common.database.query.clause.select.SelectClause
import com.galdafen.droid.common.database.query.clause.where.WhereClause

/**
 * Represents a query for a content provider. It holds information about the select, where, and order by clauses,
 * as well as the URI of the content provider.
 */
@Keep
data class ContentResolverQuery(
    val uri: Uri,
    val selectClause: List<SelectClause>,
    val whereClause: List<WhereClause.Pair>,
    val orderByClause: List<OrderByClause>,
) : Parcelable {

    /**
     * Converts the select clauses into a list of projection strings for the query.
     */
    val projections: Array<String> by lazy {
        // Columns are flattened in clause order. With no select clauses this is an empty array.
        // Like the other lazy values, it is computed on first access and then cached.
        selectClause.map { select ->
            select.columnList.map {
                it.sql
            }
        }.flatMap {
            it.asIterable()
        }.toTypedArray()
    }

    /**
     * Converts the where clauses into a single selection SQL string for the query.
     */
    val selectionSql: String? by lazy {
        // This is null rather than an empty string when there are no where clauses, so no
        // selection is passed.
        if (whereClause.isEmpty()) return@lazy null
        else {
            return@lazy buildString {
                // A single clause goes in without parentheses. With two or more, each clause is
                // wrapped so its own operators stay grouped.
                if (whereClause.size == 1) {
                    append(whereClause.first().clause.selectionSql)
                } else {
                    whereClause.forEachIndexed { index, pair ->
                        if (index > 0) {
                            // Only pairs after the first are chained, and a NONE chain there
                            // becomes AND. The first pair's chain is never used. For A, then B
                            // with OR, then C with NONE, this gives "(A) OR (B) AND (C)", which
                            // SQL evaluates with AND before OR.
                            val chain = if (pair.chain == Chain.NONE) Chain.AND else pair.chain
                            append(" ").append(chain.sql).append(" (").append(pair.clause.selectionSql)
                                .append(")")
                        } else {
                            append("(").append(pair.clause.selectionSql).append(")")
                        }
                    }
                }
            }
        }
    }

    /**
     * Extracts the arguments from the where clauses to be used in the query.
     */
    val selectionArgs: Array<String>? by lazy {
        if (whereClause.isEmpty()) return@lazy null
        else {
            // Arguments are flattened in the same clause order as selectionSql, so each one lines
            // up with its placeholder. If no clause has arguments this is an empty array, not
            // null.
            return@lazy whereClause.map { where ->
                where.clause.selectionArgs.toList()
            }.flatMap {
                it
            }.toTypedArray()
        }
    }

    /**
     * Converts the order by clauses into a single order by SQL string for the query.
     */
    val orderBySql: String? by lazy {
        if (orderByClause.isEmpty()) return@lazy null
        else {
            // Two clauses give "a, b". This is null when there are none, so no ordering is passed.
            return@lazy orderByClause.joinToString(", ") {
                it.sql
            }
        }
    }

    /**
     * Creates a new `Builder` instance with the same configuration as the current query.
     */
    fun buildUpon() = Builder(this)

    /**
     * Creates a copy of the current query, allowing modifications through the provided lambda.
     */
    fun copy(action: Builder.() -> Unit): ContentResolverQuery = buildUpon().apply(action).build()

    override fun toString(): String {
        return buildString {
            append("URI: ")
            append(uri)
            append(" Query: (")
            append("SELECT ")
            append(projections.joinToString())
            // The where and order by parts are appended only when present. Reading these
            // properties here also computes and caches them.
            selectionSql?.let {
                append(" WHERE ")
                append(it)
            }
            orderBySql?.let {
                append(" ORDER BY ")
                append(it)
            }
            append(")")

            selectionArgs?.let {
                append(" Args: (")
                append(it.joinToString())
                append(")")
            }
        }
    }

    /**
     * This returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order must match QueryCreator.createFromParcel exactly: the uri, then a count and that
     * many items for the select, where and order by clauses. Items carry no type header, so the
     * reader must use each clause type's own CREATOR.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(uri, flags)
        parcel.writeInt(selectClause.size)
        selectClause.forEach {
            it.writeToParcel(parcel, flags)
        }
        parcel.writeInt(whereClause.size)
        whereClause.forEach {
            it.writeToParcel(parcel, flags)
        }
        parcel.writeInt(orderByClause.size)
        orderByClause.forEach {
            it.writeToParcel(parcel, flags)
        }
    }

    /**
     * Builder class to construct a `ContentResolverQuery` instance.
     */
    class Builder(private val uri: Uri) {
        private val selectClauses: MutableList<SelectClause> = mutableListOf()
        private val whereClauses: MutableList<WhereClause.Pair> = mutableListOf()
        private val orderByClauses: MutableList<OrderByClause> = mutableListOf()

        /**
         * Adds a single OrderByClause.Builder to this builder
         *
         * @param builder The OrderByClause.Builder to add
         */
        fun orderBy(builder: OrderByClause.Builder) = addOrderBy(builder.build())

        fun addOrderBy(clause: OrderByClause) = apply {
            orderByClauses.add(clause)
        }

        /**
         * Configures an OrderByClause.Builder using a lambda expression and adds it to this builder
         *
         * @param columnName The column name to order by
         * @param builderFunction The lambda to configure the OrderByClause.Builder
         */
        fun orderByColumn(columnName: String, builderFunction: OrderByClause.Builder.() -> Unit): Builder {
            return orderBy(OrderByClause.Builder(columnName, builderFunction))
        }

        /**
         * Adds a list of OrderByClauses to this builder
         *
         * @param clause The list of OrderByClauses to add
         */
        fun addOrderByClauses(clause: List<OrderByClause>) = apply {
            orderByClauses.addAll(clause)
        }

        /**
         * Adds a single SelectClause.Builder to this builder
         *
         * @param builder The SelectClause.Builder to add
         */
        fun select(builder: SelectClause.Builder) = addSelectClause(builder.build())
        fun addSelectClause(clause: SelectClause) = apply {
            selectClauses.add(clause)
        }

        /**
         * Configures a SelectClause.Builder using a lambda expression and adds it to this builder
         *
         * @param builderFunction The lambda to configure the SelectClause.Builder
         */
        fun selectBlock(builderFunction: SelectClause.Builder.() -> Unit): Builder {
            return select(SelectClause.Builder(builderFunction))
        }

        /**
         * Adds a WhereClause.Builder to this builder with a chaining operator
         *
         * @param chain The chaining operator (AND, OR)
         * @param builder The WhereClause.Builder to add
         */
        fun where(chain: Chain, builder: WhereClause.Builder) = addWhereClause(chain, builder.build())
        fun addWhereClause(chain: Chain, clause: WhereClause) = apply {
            whereClauses.add(WhereClause.Pair(chain, clause))
        }

        /**
         * Configures a WhereClause.Builder using a lambda expression and adds it to this builder
         *
         * @param columnName The column name for the WHERE clause
         * @param chain The chaining operator (default is NONE)
         * @param builderFunction The lambda to configure the WhereClause.Builder
         */
        fun whereColumn(
            columnName: String,
            chain: Chain = Chain.NONE,
            builderFunction: WhereClause.Builder.() -> Unit
        ): Builder {
            // The same chain goes into both the WhereClause.Builder and the pair. selectionSql
            // reads only the pair's chain.
            return where(chain, WhereClause.Builder(columnName, chain, builderFunction))
        }

        /**
         * Adds a list of WhereClauses to this builder with their associated chaining operators
         *
         * @param whereClauseList The list of WhereClauses to add
         */
        fun addWhereClauses(whereClauseList: List<WhereClause.Pair>) = apply {
            whereClauses.addAll(whereClauseList)
        }

        /**
         * Each clause is taken through copy() and where pairs are rebuilt, so this builder's lists
         * are separate from the source query's lists.
         */
        constructor(query: ContentResolverQuery) : this(query.uri) {
            selectClauses.addAll(query.selectClause.map { select ->
                select.copy()
            })
            whereClauses.addAll(query.whereClause.map { where ->
                WhereClause.Pair(
                    where.chain,
                    where.clause.copy()
                )
            })
            orderByClauses.addAll(query.orderByClause.map { order ->
                order.copy()
            })
        }

        /**
         * Builds the ContentResolverQuery instance with the configured clauses
         * Ensures that all clauses are copied to avoid mutable state issues
         */
        fun build() = ContentResolverQuery(
            uri,
            selectClauses.map { select -> select.copy() },
            whereClauses.map { where -> WhereClause.Pair(where.chain, where.clause.copy()) },
            orderByClauses.map { order -> order.copy() }
        )
    }

    /**
     * Companion object of `ContentResolverQuery` holding the `Parcelable.Creator` used to
     * create instances of this class from a `Parcel`.
     *
     * The nested `QueryCreator` class provides the two methods `createFromParcel` and `newArray`.
     *
     * The `@JvmField` annotation is used to ensure that the `CREATOR` is accessible
     * as a public field for Java classes.
     */
    companion object {
        class QueryCreator : Parcelable.Creator<ContentResolverQuery> {
            override fun createFromParcel(parcel: Parcel): ContentResolverQuery {
                return ContentResolverQuery(
                    parcel.readParcelable<Uri>(ContentResolverQuery::class.java.classLoader)!!,
                    mutableListOf<SelectClause>().apply {
                        // Each count is read right before its items, mirroring writeToParcel.
                        repeat(parcel.readInt()) {
                            add(SelectClause.CREATOR.createFromParcel(parcel))
                        }
                    },
                    mutableListOf<WhereClause.Pair>().apply {
                        repeat(parcel.readInt()) {
                            add(WhereClause.Pair.CREATOR.createFromParcel(parcel))
                        }
                    },
                    mutableListOf<OrderByClause>().apply {
                        repeat(parcel.readInt()) {
                            add(OrderByClause.CREATOR.createFromParcel(parcel))
                        }
                    }
                )
            }

            override fun newArray(size: Int): Array<ContentResolverQuery?> {
                return arrayOfNulls(size)
            }

        }

        @JvmField
        val CREATOR = QueryCreator()
    }
}
