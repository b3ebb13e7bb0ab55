package com.galdafen.droid.common.database.query.clause.params.comparison

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.query.QueryClause
import com.galdafen.droid.common.database.query.clause.params.operator.Operator
import com.galdafen.droid.common.database.query.clause.params.value.BooleanValue

/**
 * Represents a comparison between a boolean column and a boolean value.
 *
 * This is the concrete instance of [QueryClause] for boolean comparisons.
 * It extends [QueryClause] with specific operator and value types.
 *
 * @param operator The comparison operator to use
 * @param value The boolean value being compared
 */
@Keep
data class BooleanComparison(
    override val operator: Operator,
    override val value: BooleanValue
) : QueryClause(operator, value) {


    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The operator is stored by its enum constant name. Reading must come before the value,
        // matching the order used by createFromParcel.
        dest.writeString(operator.name)
        value.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BooleanComparison> = object : Parcelable.Creator<BooleanComparison> {
            override fun createFromParcel(source: Parcel): BooleanComparison {
                // valueOf throws IllegalArgumentException when the stored name matches no Operator
                // constant.
                val operator = Operator.valueOf(source.readString()!!)
                val value = BooleanValue.CREATOR.createFromParcel(source)
                return BooleanComparison(operator, value)
            }

            override fun newArray(size: Int): Array<BooleanComparison?> = arrayOfNulls(size)
        }
    }
}
