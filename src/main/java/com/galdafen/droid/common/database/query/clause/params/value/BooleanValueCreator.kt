/*
 * Rebuilds a BooleanValue from a Parcel, reading the int flag (non-zero means true), then prefix,
 * then postfix, in writeToParcel's order.
 */
package com.galdafen.droid.common.database.query.clause.params.value

import android.os.Parcel
import android.os.Parcelable

class BooleanValueCreator : Parcelable.Creator<BooleanValue> {
    override fun createFromParcel(parcel: Parcel) = BooleanValue(
        value = parcel.readInt() != 0,
        prefix = parcel.readString(),
        postfix = parcel.readString()
    )

    override fun newArray(size: Int): Array<BooleanValue?> = arrayOfNulls(size)
}
