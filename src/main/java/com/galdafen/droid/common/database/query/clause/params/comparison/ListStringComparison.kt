package com.galdafen.droid.common.database.query.clause.params.comparison

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.query.QueryClause
import com.galdafen.droid.common.database.query.clause.params.operator.Operator
import com.galdafen.droid.common.database.query.clause.params.value.ListStringValue

/**
 * A comparison between a column and a list of strings.
 * @property operator The operator to use for the comparison.
 * @property value The list of strings to compare against.
 */
@Keep
data class ListStringComparison(
    override val operator: Operator,
    override val value: ListStringValue
) : QueryClause(operator, value) {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Operator is stored by enum constant name, so renaming a constant makes older parcels
        // fail in valueOf on read.
        parcel.writeString(operator.name)
        // The value follows the operator; createFromParcel reads in this same order, so both must
        // change together.
        value.writeToParcel(parcel, flags)
    }

    companion object CREATOR : Parcelable.Creator<ListStringComparison> {
        override fun createFromParcel(parcel: Parcel): ListStringComparison
            = ListStringComparison(Operator.valueOf(parcel.readString()!!), ListStringValue.CREATOR.createFromParcel(parcel))

        override fun newArray(size: Int): Array<ListStringComparison?> = arrayOfNulls(size)
    }
}
