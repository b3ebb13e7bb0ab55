package com.galdafen.droid.common.database.query.clause.params.comparison

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.query.QueryClause
import com.galdafen.droid.common.database.query.clause.params.operator.Operator
import com.galdafen.droid.common.database.query.clause.params.value.RawValue

/**
 * A comparison with a raw value.
 * @property operator The operator to use for the comparison.
 * @property value The raw value to compare against.
 */
@Keep
data class RawComparison(
    override val operator: Operator,
    override val value: RawValue
) : QueryClause(operator, value){
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Stored by enum name rather than ordinal, so reordering Operator constants keeps parcels
        // readable.
        parcel.writeString(operator.name)
        value.writeToParcel(parcel, flags)
    }

    companion object CREATOR : Parcelable.Creator<RawComparison> {
        /**
         * Must consume exactly what writeToParcel wrote, the operator name then the RawValue
         * fields, or later data in a shared parcel is misread.
         */
        override fun createFromParcel(parcel: Parcel): RawComparison
            = RawComparison(Operator.valueOf(parcel.readString()!!), RawValue.CREATOR.createFromParcel(parcel))

        override fun newArray(size: Int): Array<RawComparison?> = arrayOfNulls(size)
    }
}
