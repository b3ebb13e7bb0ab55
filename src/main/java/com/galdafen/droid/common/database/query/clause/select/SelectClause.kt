/*
 * Holds the ordered expressions of a SELECT column list, renders them as one comma-separated SQL
 * fragment and carries them across a Parcel. Instances come from Builder, either fresh through
 * create or seeded from an existing clause through buildUpon and copy, and build refuses an empty
 * list. writeToParcel and SelectClauseCreator must stay in step: first a count, then each
 * expression as a Parcelable.
 */
package com.galdafen.droid.common.database.query.clause.select

import com.galdafen.droid.common.database.query.clause.SqlClause
import com.galdafen.droid.common.database.query.clause.SqlExpression
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.galdafen.droid.common.database.query.clause.params.column.Column

@Keep
data class SelectClause(
    val columnList: List<SqlExpression>
) : SqlClause, Parcelable {

    /**
     * Computed once on first access; with two expressions whose sql is "id" and "name" the result
     * is "id, name".
     */
    override val sql: String by lazy {
        buildString {
            append(
                columnList.joinToString(separator = ", ") {
                    it.sql
                }
            )
        }
    }


    fun buildUpon() = Builder(this)


    fun copy(action: Builder.() -> Unit): SelectClause =
        buildUpon().apply(action).build()


    override fun toString(): String = sql


    override fun describeContents(): Int = 0


    /**
     * Each expression goes through writeParcelable, which also records its class so the creator
     * can rebuild it with readParcelable.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            columnList.let {
                writeInt(it.size)
                it.forEach {
                    writeParcelable(it, flags)
                }
            }
        }
    }


    companion object {

        fun create(action: Builder.() -> Unit): SelectClause =
            Builder().apply(action).build()


        @JvmField
        val CREATOR: Parcelable.Creator<SelectClause> = SelectClauseCreator()

    }


    class Builder() {

        constructor(action: Builder.() -> Unit): this() {
            apply(action)
        }

        /**
         * Delegating to this() runs the columns initializer first, so the list exists before the
         * existing expressions are added to it.
         */
        constructor(clause: SelectClause): this() {
            columns.addAll(clause.columnList)
        }

        private val columns = ArrayList<SqlExpression>()

        fun addColumn(
            name: String,
            alias: String? = null
        ): Builder = apply {
            require(name.isNotBlank()) {
                "Invalid column! Column name can not be blank."
            }
            this.columns.add(Column(name, alias))
        }


        /**
         * The list is copied, so later addColumn calls on this builder leave already built clauses
         * unchanged.
         */
        fun build(): SelectClause {
            require(columns.isNotEmpty()) {
                "Invalid select clause. No column is set!"
            }
            return SelectClause(
                columnList = columns.toList()
            )
        }
    }


    class SelectClauseCreator : Parcelable.Creator<SelectClause> {


        override fun createFromParcel(parcel: Parcel): SelectClause =
            parcel.run {
                val columns = ArrayList<SqlExpression>()
                // Reads the count written first, then that many expressions; a null entry fails
                // the !! assertion.
                readInt().also { size ->
                    repeat(size) {
                        columns.add(
                            readParcelable<SqlExpression>(SelectClause::class.java.classLoader)!!
                        )
                    }
                }
                return SelectClause(
                    columnList = columns
                )
            }

        override fun newArray(size: Int): Array<out SelectClause?> = arrayOfNulls(size)

    }


}
