/*
 * Rebuilds a ListNumberValue from a Parcel in writeToParcel's order: first the count, then that
 * many Serializable values cast back to Number, then prefix and postfix.
 */
package com.galdafen.droid.common.database.query.clause.params.value

import android.os.Parcel
import android.os.Parcelable

class ListNumberValueCreator : Parcelable.Creator<ListNumberValue> {
    override fun createFromParcel(parcel: Parcel): ListNumberValue {

        // The count is read first and presizes the list; a count of 0 yields an empty list.
        val listSize = parcel.readInt()
        val list = ArrayList<Number>(listSize)
        repeat(listSize) {
            list.add(parcel.readSerializable() as Number)
        }

        return ListNumberValue(
            value = list,
            prefix = parcel.readString(),
            postfix = parcel.readString()
        )
    }

    override fun newArray(size: Int): Array<ListNumberValue?> = arrayOfNulls(size)

}
