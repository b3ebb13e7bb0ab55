/*
 * Holds a comparison made of an operator alone, whose value is always a new EmptyValue. It goes
 * into a Parcel as just the operator's enum name, and the CREATOR reads that name back to rebuild
 * it, so writing and reading must stay in the same order.
 */
package com.galdafen.droid.common.database.query.clause.params.comparison

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.query.QueryClause
import com.galdafen.droid.common.database.query.clause.params.operator.Operator
import com.galdafen.droid.common.database.query.clause.params.value.EmptyValue

/**
 * Represents a comparison that has no user-provided value.
 *
 * The value is always an [EmptyValue]; only the operator is given.
 */
@Keep
data class EmptyComparison(
    override val operator: Operator
) : QueryClause(operator, EmptyValue()) {
    override fun describeContents(): Int = 0

    /**
     * Only the operator name is written, because the constructor always recreates the EmptyValue.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(operator.name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EmptyComparison> = object : Parcelable.Creator<EmptyComparison> {
            override fun createFromParcel(source: Parcel): EmptyComparison {
                // valueOf throws if the name matches no Operator constant, and !! throws on a null
                // string.
                val operator = Operator.valueOf(source.readString()!!)
                return EmptyComparison(operator)
            }

            override fun newArray(size: Int): Array<EmptyComparison?> = arrayOfNulls(size)
        }
    }
}
