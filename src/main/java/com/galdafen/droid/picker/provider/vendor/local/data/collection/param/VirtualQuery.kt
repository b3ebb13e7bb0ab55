/*
 * Holds chained where-clause pairs plus an optional sort order, built fluently through Builder and
 * passed between components as a Parcelable. Callers add conditions with their Chain, optionally
 * set an order, then call build(). buildUpon() turns a query back into a Builder for more edits.
 * writeToParcel and the CREATOR must keep the same field order.
 */
package com.galdafen.droid.picker.provider.vendor.local.data.collection.param

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.galdafen.droid.common.database.query.clause.params.chain.Chain
import com.galdafen.droid.common.database.query.clause.where.WhereClause
import com.galdafen.droid.picker.provider.vendor.local.request.file.LocalMediaFileRequest
import com.galdafen.droid.picker.provider.vendor.local.request.file.params.LocalMediaFileOrder

@Suppress("KotlinConstantConditions")
@Keep
data class VirtualQuery(
    val whereClause : List<WhereClause.Pair>,
    val orderBy : LocalMediaFileRequest.CombinedRequest.OrderBy?
) : Parcelable {

    class Builder {
        /**
         * Created only on first access; each clause passes through copy() when stored rather than
         * keeping the caller's instance.
         */
        private val clauses : ArrayList<WhereClause.Pair> by lazy {
            ArrayList()
        }

        private var orderBy : LocalMediaFileRequest.CombinedRequest.OrderBy? = null

        fun build() : VirtualQuery{
            return VirtualQuery(
                clauses.map {
                    // Each built query gets a new list, and every clause is passed through copy()
                    // again.
                    WhereClause.Pair(it.chain, it.clause.copy())
                },
                orderBy
            )
        }

        fun addBuilder(builder: WhereClause.Builder, chain : Chain) : Builder{
            return addClause(builder.build(), chain)
        }

        fun addClause(clause: WhereClause, chain : Chain) : Builder{
            clauses.add(WhereClause.Pair(chain, clause.copy()))
            return this
        }

        /**
         * The same chain goes into both the WhereClause.Builder and the stored Pair.
         */
        fun addCondition(column : String, chain: Chain = Chain.NONE, actions : WhereClause.Builder.() -> Unit) : Builder{
            return addBuilder(WhereClause.Builder(column, chain, actions), chain)
        }

        fun setOrder(order : LocalMediaFileOrder, ascending: Boolean) : Builder{
            // The flag is stored inverted: ascending = true gives descending = false. A later call
            // replaces the earlier order instead of adding a second sort key.
            orderBy = LocalMediaFileRequest.CombinedRequest.OrderBy(order, descending = !ascending)
            return this
        }

        @Suppress("MemberVisibilityCanBePrivate")
        constructor ()

        /**
         * Backs buildUpon(). Clauses and orderBy are copied so that edits to the new builder work
         * on copies.
         */
        constructor(virtualQuery: VirtualQuery) : this() {
            this.clauses.addAll(virtualQuery.whereClause.map {
                WhereClause.Pair(it.chain, it.clause.copy())
            })

            this.orderBy = virtualQuery.orderBy?.copy()
        }
    }

    fun buildUpon() = Builder(this)

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The layout is the clause count, each Pair as a parcelable, then 0 for no order or 1 followed
     * by the OrderBy fields inline. For example, two clauses and no order write 2, Pair, Pair, 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(whereClause.size)
        whereClause.forEach {
            dest.writeParcelable(it, flags)
        }
        if(orderBy == null){
            dest.writeInt(0)
        }
        else{
            dest.writeInt(1)
            orderBy.writeToParcel(dest, flags)
        }
    }

    companion object{
        @JvmField val CREATOR: Parcelable.Creator<VirtualQuery> = VirtualQueryCreator()
    }

    class VirtualQueryCreator : Parcelable.Creator<VirtualQuery>{
        override fun createFromParcel(source: Parcel): VirtualQuery {
            val whereClauseSize = source.readInt()
            // Reads exactly as many clauses as the count written first. The list is typed nullable
            // to hold readParcelable's nullable result and is cast at return.
            val whereClause = ArrayList<WhereClause.Pair?>(whereClauseSize).apply {
                (0 until whereClauseSize)
                    .forEach { _ ->
                        source.readParcelable<WhereClause.Pair>(VirtualQuery::class.java.classLoader)
                            .apply(this::add)
                    }
            }

            // Reads the OrderBy through its own CREATOR, matching writeToParcel's direct
            // OrderBy.writeToParcel call.
            val orderBy = if(source.readInt() == 0) null else LocalMediaFileRequest.CombinedRequest.OrderBy.CREATOR.createFromParcel(source)

            @Suppress("UNCHECKED_CAST")
            return VirtualQuery(whereClause as List<WhereClause.Pair>, orderBy)
        }

        override fun newArray(size: Int): Array<VirtualQuery?> {
            return arrayOfNulls(size)
        }
    }
}
