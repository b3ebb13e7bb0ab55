/*
 * Restores an EmptyValue, consuming the one int marker that writeToParcel writes so the parcel's
 * read position stays aligned.
 */
package com.galdafen.droid.common.database.query.clause.params.value

import android.os.Parcel
import android.os.Parcelable

class EmptyValueCreator : Parcelable.Creator<EmptyValue> {
    override fun createFromParcel(parcel: Parcel): EmptyValue {
        parcel.readInt()
        return EmptyValue()
    }

    override fun newArray(size: Int): Array<out EmptyValue?> = arrayOfNulls(size)
}
