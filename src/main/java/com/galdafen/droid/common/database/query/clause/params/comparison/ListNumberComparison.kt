package com.galdafen.droid.common.database.query.clause.params.comparison

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.query.QueryClause
import com.galdafen.droid.common.database.query.clause.params.operator.Operator
import com.galdafen.droid.common.database.query.clause.params.value.ListNumberValue

/**
 * Represents a comparison between a number column and a list of numeric values.
 *
 * This is the concrete instance of [QueryClause] for number list comparisons.
 * It extends [QueryClause] with specific operator and value types.
 */
@Keep
data class ListNumberComparison(
    override val operator: Operator,
    override val value: ListNumberValue,
) : QueryClause(operator, value) {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The operator is written first as its enum name, then the numeric list. The reader must
        // consume them in this order.
        dest.writeString(operator.name)
        value.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ListNumberComparison> =
            object : Parcelable.Creator<ListNumberComparison> {
                override fun createFromParcel(source: Parcel): ListNumberComparison {
                    // The name must match an Operator constant or valueOf throws
                    // IllegalArgumentException. Then the numeric list value is read.
                    val operator = Operator.valueOf(source.readString()!!)
                    val value = ListNumberValue.CREATOR.createFromParcel(source)
                    return ListNumberComparison(operator, value)
                }

                override fun newArray(size: Int): Array<ListNumberComparison?> = arrayOfNulls(size)
            }
    }
}
