/*
 * Rebuilds a ListBooleanValue from a Parcel in writeToParcel's order: first the count, then that
 * many ints (non-zero means true), then prefix and postfix.
 */
package com.galdafen.droid.common.database.query.clause.params.value

import android.os.Parcel
import android.os.Parcelable

class ListBooleanValueCreator : Parcelable.Creator<ListBooleanValue> {
    override fun createFromParcel(parcel: Parcel): ListBooleanValue {

        // The count is read first and presizes the list; a count of 0 yields an empty list.
        val listSize = parcel.readInt()
        val list = ArrayList<Boolean>(listSize)
        repeat(listSize) {
            list.add(parcel.readInt() != 0)
        }

        return ListBooleanValue(
            value = list,
            prefix = parcel.readString(),
            postfix = parcel.readString()
        )
    }

    override fun newArray(size: Int): Array<ListBooleanValue?> = arrayOfNulls(size)

}
