package com.galdafen.droid.common.database.query.clause.params.comparison

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.query.QueryClause
import com.galdafen.droid.common.database.query.clause.params.operator.Operator
import com.galdafen.droid.common.database.query.clause.params.value.NumberValue

/**
 * A comparison between a column and a number.
 * @property operator The operator to use for the comparison.
 * @property value The number to compare against.
 */
@Keep
data class NumberComparison(
    override val operator: Operator,
    override val value: NumberValue
) : QueryClause(operator, value) {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Written before the value; createFromParcel expects the operator name first.
        parcel.writeString(operator.name)
        value.writeToParcel(parcel, flags)
    }

    companion object CREATOR : Parcelable.Creator<NumberComparison> {
        /**
         * A missing operator string throws on the non-null assertion, and an unknown name makes
         * valueOf throw IllegalArgumentException.
         */
        override fun createFromParcel(parcel: Parcel): NumberComparison
            = NumberComparison(Operator.valueOf(parcel.readString()!!), NumberValue.CREATOR.createFromParcel(parcel))

        override fun newArray(size: Int): Array<NumberComparison?> = arrayOfNulls(size)
    }
}
