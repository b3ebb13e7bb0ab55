package com.galdafen.droid.common.database.query.clause.order

import com.galdafen.droid.common.database.query.clause.SqlClause
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.galdafen.droid.common.database.query.clause.params.column.Column

/**
 * Represents the **ORDER BY** clause of a SQL query.
 *
 * ## What is this?
 *
 * Your query returns a set of rows, and those rows need to come back in a meaningful order — alphabetical,
 * chronological, sorted by price, whatever makes sense for your use case. But unless you explicitly ask
 * for a specific order, the caller has zero guarantees about how the rows will be sorted.
 *
 * So this clause is how you say "sort by *this* column, in *this* direction." Each instance represents one
 * [Column] to sort by plus a direction. If you need a secondary or tertiary sort
 * (e.g. `last_name DESC, first_name ASC`), pass additional `OrderByClause` objects into the [clauseChain]
 * parameter for subsequent sort levels.
 *
 * ## Basic usage
 *
 * ```kotlin
 * // name ASC
 * OrderByClause(Column("name"), false, emptyList())
 *
 * // created_at DESC
 * OrderByClause(Column("created_at"), true, emptyList())
 * ```
 *
 * **When to use it:** any time you need deterministic, predictable row ordering in your results.
 *
 * @property column The column to sort by.
 * @property descending Whether to sort in descending order (`DESC` instead of `ASC`).
 * @property clauseChain Additional [OrderByClause]s for secondary, tertiary, etc. sort levels. These are
 *   appended after the first clause in the final SQL with a `, ` separator between each one.
 */
@Keep
data class OrderByClause(
    val column: Column,
    val descending: Boolean,
    val clauseChain: List<OrderByClause>,
) : SqlClause {

    /**
     * Computed once, on first read. Each chained clause adds its own sql, including its own chain,
     * so nested chains flatten in order. Example: last_name DESC chained with first_name ASC gives
     * "last_name DESC, first_name ASC".
     */
    override val sql: String by lazy {
        buildString {
            append(column.sql)
            if (descending) append(" DESC") else append(" ASC")
            // The guard is needed because joinToString on an empty list still emits the prefix,
            // which would leave a stray ", " after the direction.
            if (clauseChain.isNotEmpty()) {
                append(
                    clauseChain.joinToString(
                        separator = ", ", prefix = ", "
                    ) { it.sql })
            }
        }
    }

    /**
     * Creates a new [Builder] pre-filled with this clause's values, allowing you to customize a copy.
     */
    fun buildUpon() = Builder(this)

    /**
     * Convenience for creating a modified copy via DSL-style configuration:
     *
     * ```kotlin
     * val base = OrderByClause(Column("id"), false, emptyList())
     * val descending = base.copy { setDescending() }
     * ```
     */
    fun copy(action: Builder.() -> Unit): OrderByClause {
        // Changes made by the block apply only to the new clause; this clause stays as it was.
        return buildUpon().apply(action).build()
    }

    /** Returns the SQL string. Useful for debugging and seeing the final query fragment. */
    override fun toString(): String = sql

    /**
     * Builder used to construct an immutable [OrderByClause] safely.
     */
    class Builder {
        /**
         * Ascending unless setDescending is called.
         */
        private var descending: Boolean = false
        private val columnName: String
        private val clauses = mutableListOf<OrderByClause>()

        /**
         * Creates a new builder with the given column name by default for ascending order.
         * Call [setDescending] to change to descending.
         */
        internal constructor(columnName: String) {
            this.columnName = columnName
        }

        /**
         * Creates a new builder with the given column name and DSL-style configuration block.
         * The block is applied immediately to configure the clause (e.g. set direction).
         */
        internal constructor(columnName: String, action: Builder.() -> Unit) : this(columnName) {
            // The block runs after the delegated constructor has set the column name, so it sees a
            // fully initialized builder.
            action()
        }

        /**
         * Creates a builder by cloning an existing [OrderByClause], preserving its column name, direction
         * and clause chain.
         */
        internal constructor(clause: OrderByClause) : this(clause.column.name) {
            // Each chained clause is duplicated with the data class copy(), so the builder's list
            // does not share list instances with the source clause.
            clauses.addAll(clause.clauseChain.map { it.copy() })
            descending = clause.descending
        }

        /** Builds and returns an immutable [OrderByClause] instance. */
        fun build(): OrderByClause {
            // The column is rebuilt from its name alone, so an alias on the source column is not
            // carried into the built clause.
            return OrderByClause(
                column = Column(columnName),
                descending = descending,
                clauseChain = clauses.map { it.copy() },
            )
        }

        /**
         * Sets the direction explicitly.
         *
         * @param descending `true` for `DESC`, `false` for `ASC`.
         * @return This builder for chaining.
         */
        fun setDescending(descending: Boolean = true): Builder {
            this.descending = descending
            return this
        }
    }

    /** Parcelable CREATOR. */
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderByClause> = object : Parcelable.Creator<OrderByClause> {
            override fun createFromParcel(source: Parcel): OrderByClause {
                // Reads must follow the order of writeToParcel: column, direction flag, chain
                // size, then each chained clause.
                val col = Column.CREATOR.createFromParcel(source)
                // Any non-zero value counts as descending.
                val desc = source.readInt() != 0
                val size = source.readInt()
                // Chained clauses are read with this same CREATOR, so nested chains are restored.
                // A size of 0 gives an empty chain.
                val chain = MutableList(size) { CREATOR.createFromParcel(source) }
                return OrderByClause(column = col, descending = desc, clauseChain = chain)
            }

            override fun newArray(size: Int): Array<OrderByClause?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0


    /** Flattens column, direction, and the chain of additional [OrderByClause]s for transfer. */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        column.writeToParcel(dest, flags)
        // Direction is stored as 1 for DESC and 0 for ASC.
        dest.writeInt(if (descending) 1 else 0)
        dest.writeInt(clauseChain.size)
        // The chain size is written before the entries so the reader knows how many clauses to
        // read back.
        clauseChain.forEach { it.writeToParcel(dest, flags) }
    }
}
