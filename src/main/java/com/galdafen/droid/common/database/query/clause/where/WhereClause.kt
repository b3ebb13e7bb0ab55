/*
 * Models one WHERE condition on a column plus an ordered list of further conditions, each joined
 * by its own AND or OR, and renders that tree two ways: sql inlines the values, while selectionSql
 * puts placeholders where values go and selectionArgs lists those values in the same depth-first
 * order. Clauses are assembled with Builder, where the last comparison setter wins and nested
 * conditions are built at once through addAndClause or addOrClause. Parcel support writes the
 * column, chain name, comparison and nested clauses in a fixed order that WhereClauseCreator reads
 * back recursively, and Pair wraps a chain with a clause the same way.
 */
package com.galdafen.droid.common.database.query.clause.where

import com.galdafen.droid.common.database.query.clause.SqlClause
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.log.logAndRethrow
import app.query.QueryClause
import com.galdafen.droid.common.database.query.clause.params.chain.Chain
import com.galdafen.droid.common.database.query.clause.params.column.Column
import com.galdafen.droid.common.database.query.clause.params.comparison.ListNumberComparison
import com.galdafen.droid.common.database.query.clause.params.comparison.NumberComparison
import com.galdafen.droid.common.database.query.clause.params.comparison.StringComparison
import com.galdafen.droid.common.database.query.clause.params.operator.Operator
import com.galdafen.droid.common.database.query.clause.params.value.NumberValue
import com.galdafen.droid.common.database.query.clause.params.value.StringValue

@Keep
data class WhereClause(
    val column: Column,
    val chain: Chain,
    val comparison: QueryClause,
    val clauseChain: List<WhereClause>
) : SqlClause, Parcelable {


    /**
     * Nested clauses are rendered recursively, so each brings its own chained conditions, and a
     * nested clause with Chain.NONE is joined with AND. For BETWEEN, values appear only when the
     * comparison is a ListNumberComparison, taking its first two entries, so a value list [1, 5]
     * appends "1 AND 5".
     */
    override val sql: String by lazy {
        buildString {
            append(column)
            append(" ")
            append(comparison.operator.value)
            // No space is added after the NULL and NOT_NULL operators; whatever their value
            // renders is appended directly.
            if (comparison.operator != Operator.NULL && comparison.operator != Operator.NOT_NULL) {
                append(" ")
            }
            if (comparison.operator == Operator.BETWEEN) {
                if (comparison is ListNumberComparison) {
                    append(comparison.value.value[0])
                    append(" AND ")
                    append(comparison.value.value[1])
                }
            } else {
                append(comparison.value.sql)
            }
            if (clauseChain.isNotEmpty()) {
                append(
                    clauseChain.joinToString(
                        separator = " ",
                        prefix = " "
                    ) { clause ->
                        StringBuilder().apply {
                            append(
                                if (clause.chain == Chain.NONE) {
                                    Chain.AND.sql
                                } else clause.chain.sql
                            )
                            append(" ")
                            append(clause.sql)
                        }.toString()
                    }
                )
            }
        }
    }

    /**
     * Mirrors sql but uses each value's selectionSql, and for BETWEEN always writes "? AND ?"
     * whatever the comparison type; these placeholders must line up with selectionArgs.
     */
    val selectionSql: String by lazy {
        buildString {
            append(column)
            append(" ")
            append(comparison.operator.value)
            if (comparison.operator != Operator.NULL && comparison.operator != Operator.NOT_NULL) {
                append(" ")
            }
            if (comparison.operator == Operator.BETWEEN) {
                append("?")
                append(" AND ")
                append("?")
            } else {
                append(comparison.value.selectionSql)
            }
            if (clauseChain.isNotEmpty()) {
                append(
                    clauseChain.joinToString(
                        separator = " ",
                        prefix = " "
                    ) { clause ->
                        StringBuilder().apply {
                            append(
                                if (clause.chain == Chain.NONE) {
                                    Chain.AND.sql
                                } else clause.chain.sql
                            )
                            append(" ")
                            append(clause.selectionSql)
                        }.toString()
                    }
                )
            }
        }
    }

    /**
     * This clause's own arguments come first, then each chained clause's arguments in list order,
     * recursively, matching the order in which placeholders appear in selectionSql.
     */
    val selectionArgs: List<String> by lazy {
        ArrayList<String>().apply {
            addAll(comparison.value.selectionArgs)
            if (clauseChain.isNotEmpty()) {
                clauseChain.forEach {
                    addAll(it.selectionArgs)
                }
            }
        }
    }


    fun buildUpon(): Builder = Builder(this)


    fun copy(action: Builder.() -> Unit): WhereClause =
        buildUpon().apply(action).build()


    override fun toString(): String = sql


    override fun describeContents(): Int = 0

    /**
     * Column and nested clauses are written inline with writeToParcel, while the comparison goes
     * through writeParcelable so its concrete class is recorded; WhereClauseCreator must read in
     * exactly this order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            column.writeToParcel(this, flags)
            writeString(chain.name)
            writeParcelable(comparison, flags)
            clauseChain.let {
                writeInt(it.size)
                it.forEach {
                    it.writeToParcel(this, flags)
                }
            }
        }
    }


    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<WhereClause> = WhereClauseCreator()

    }


    /**
     * Collects one comparison and any chained clauses for a single column; each comparison setter
     * replaces the previous one, so only the last call counts.
     */
    class Builder(
        private val column: String,
        private val chain: Chain
    ) {

        constructor(
            column: String,
            chain: Chain,
            action: Builder.() -> Unit
        ) : this(column, chain) {
            apply(action)
        }

        /**
         * Reuses the existing comparison and copies the nested clauses into this builder's own
         * list, so a clause can be rebuilt and extended while the original keeps its chain.
         */
        constructor(clause: WhereClause) :
                this(clause.column.name, clause.chain) {
            clauses.addAll(
                clause.clauseChain.map {
                    it.copy()
                }
            )
            comparison = clause.comparison
        }

        private val clauses = ArrayList<WhereClause>()
        private var comparison: QueryClause? = null


        fun equalTo(value: Number): Builder = apply {
            this.comparison = NumberComparison(
                operator = Operator.EQUAL,
                value = NumberValue(value)
            )
        }


        fun like(value: String): Builder = apply {
            this.comparison = StringComparison(
                operator = Operator.LIKE,
                value = StringValue(value)
            )
        }

        /**
         * Same LIKE comparison as like, but StringValue also gets "%" for both of its extra
         * arguments; endsWith below passes it only as postfix.
         */
        fun contains(value: String): Builder = apply {
            this.comparison = StringComparison(
                operator = Operator.LIKE,
                value = StringValue(value, "%", "%")
            )
        }


        fun endsWith(value: String): Builder = apply {
            this.comparison = StringComparison(
                operator = Operator.LIKE,
                value = StringValue(value, postfix = "%")
            )
        }

        fun moreThan(value: Number): Builder {
            this.comparison = NumberComparison(
                operator = Operator.MORE_THAN,
                value = NumberValue(value)
            )
            return this
        }


        /**
         * The nested builder runs action and builds immediately, so an action that sets no
         * comparison throws here rather than at the outer build.
         */
        fun addAndClause(
            column: String,
            action: Builder.() -> Unit
        ): Builder = apply {
            val clause = Builder(
                column = column,
                chain = Chain.AND,
                action = action
            ).build()
            clauses.add(clause)
        }


        /**
         * Same as addAndClause except the nested clause carries Chain.OR, which sql and
         * selectionSql place before it.
         */
        fun addOrClause(
            column: String,
            action: Builder.() -> Unit
        ): Builder = apply {
            val clause = Builder(
                column = column,
                chain = Chain.OR,
                action = action
            ).build()
            clauses.add(clause)
        }


        fun build(): WhereClause {
            // With no comparison set, build logs and throws instead of producing a clause.
            val whereComparison = comparison ?: logAndRethrow(
                IllegalArgumentException("Invalid where clause. No valid comparison found!"),
                tag = "WhereClause"
            )
            // Nested clauses are copied into a new list, so further changes to this builder do not
            // reach the returned clause.
            return WhereClause(
                column = Column(
                    name = column
                ),
                chain = chain,
                comparison = whereComparison,
                clauseChain = clauses.map {
                    it.copy()
                }
            )
        }


    }


    /**
     * Pairs a chain with a clause; inside WhereClause the name Pair refers to this type rather
     * than kotlin.Pair.
     */
    @Keep
    data class Pair(
        val chain: Chain,
        val clause: WhereClause
    ) : Parcelable {


        override fun toString(): String = "Pair(chain=${chain}, clause=${clause})"


        override fun describeContents(): Int = 0

        /**
         * Writes the chain name before the clause; PairCreator reads them back in that order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.apply {
                writeString(chain.name)
                clause.writeToParcel(this, flags)
            }
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<Pair> = PairCreator()

        }

        class PairCreator : Parcelable.Creator<Pair> {

            override fun createFromParcel(parcel: Parcel): Pair =
                parcel.run {
                    // Chain.valueOf throws if the stored name matches no Chain constant.
                    return Pair(
                        chain = readString()!!.let { Chain.valueOf(it) },
                        clause = WhereClause.CREATOR.createFromParcel(this)
                    )
                }

            override fun newArray(size: Int): Array<out Pair?> = arrayOfNulls(size)

        }


    }


    class WhereClauseCreator : Parcelable.Creator<WhereClause> {


        /**
         * Reads the fields in the order writeToParcel wrote them and recurses through
         * WhereClause.CREATOR for each nested clause, since each was written with the same layout.
         */
        override fun createFromParcel(parcel: Parcel): WhereClause =
            parcel.run {
                val column = Column.CREATOR.createFromParcel(this)
                val chain = readString()!!.let { Chain.valueOf(it) }
                // The class loader lets readParcelable find the concrete comparison class recorded
                // by writeParcelable; a null result fails the !! assertion.
                val comparison = readParcelable<QueryClause>(WhereClause::class.java.classLoader)!!
                val clauses = ArrayList<WhereClause>()
                readInt().also { size ->
                    repeat(size) {
                        clauses.add(WhereClause.CREATOR.createFromParcel(this))
                    }
                }
                return WhereClause(
                    column = column,
                    chain = chain,
                    comparison = comparison,
                    clauseChain = clauses.toList()
                )
            }

        override fun newArray(size: Int): Array<out WhereClause?> = arrayOfNulls(size)

    }


}
