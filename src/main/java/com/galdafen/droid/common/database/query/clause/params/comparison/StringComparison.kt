package com.galdafen.droid.common.database.query.clause.params.comparison

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.query.QueryClause
import com.galdafen.droid.common.database.query.clause.params.operator.Operator
import com.galdafen.droid.common.database.query.clause.params.value.StringValue

/**
 * A comparison between a column and a string.
 * @property operator The operator to use for the comparison.
 * @property value The string to compare against.
 */
@Keep
data class StringComparison(
    override val operator: Operator,
    override val value: StringValue,
) : QueryClause(operator, value) {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(operator.name)
        // StringValue writes its own fields after the operator, and its CREATOR must read them
        // back from that position.
        value.writeToParcel(parcel, flags)
    }

    companion object CREATOR : Parcelable.Creator<StringComparison> {
        /**
         * A null operator string throws here instead of producing a clause without an operator.
         */
        override fun createFromParcel(parcel: Parcel): StringComparison
            = StringComparison(Operator.valueOf(parcel.readString()!!), StringValue.CREATOR.createFromParcel(parcel))

        override fun newArray(size: Int): Array<StringComparison?> = arrayOfNulls(size)
    }

}
