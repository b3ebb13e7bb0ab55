package com.galdafen.droid.common.database.query.clause.params.comparison

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.query.QueryClause
import com.galdafen.droid.common.database.query.clause.params.operator.Operator
import com.galdafen.droid.common.database.query.clause.params.value.ListBooleanValue

/**
 * Represents a comparison between a boolean column and a list of boolean values.
 *
 * This is the concrete instance of [QueryClause] for boolean list comparisons.
 * It extends [QueryClause] with specific operator and value types.
 *
 * @param operator The comparison operator to use
 * @param value The list of boolean values to check against
 */
@Keep
data class ListBooleanComparison(
    override val operator: Operator,
    override val value: ListBooleanValue,
) : QueryClause(operator, value) {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Write order is the operator name, then the list value. createFromParcel reads them back
        // in that same order.
        dest.writeString(operator.name)
        value.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ListBooleanComparison> =
            object : Parcelable.Creator<ListBooleanComparison> {
                override fun createFromParcel(source: Parcel): ListBooleanComparison {
                    // valueOf throws IllegalArgumentException if the stored name is not an
                    // Operator constant. The list value follows in the parcel.
                    val operator = Operator.valueOf(source.readString()!!)
                    val value = ListBooleanValue.CREATOR.createFromParcel(source)
                    return ListBooleanComparison(operator, value)
                }

                override fun newArray(size: Int): Array<ListBooleanComparison?> = arrayOfNulls(size)
            }
    }
}
