/*
 * Holds a map from string keys to Fragment.SavedState and flattens it into a Parcel as a count
 * followed by key and state pairs. Reading fills a LinkedHashMap, so entries come back in the
 * order they were written.
 */
package com.galdafen.droid.picker.ui.fragment.collection.data

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep
import androidx.fragment.app.Fragment

import java.util.LinkedHashMap

@Keep
data class SavedMediaListState(val stateMap: Map<String, Fragment.SavedState>) : Parcelable {
    companion object CREATOR : Parcelable.Creator<SavedMediaListState> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): SavedMediaListState {
            // For example, a map of "a" to s1 and "b" to s2 is written as 2, "a", s1, "b", s2, so
            // the loop below runs twice.
            val size = parcel.readInt()
            // Entries are stored exactly as read, null keys and states included.
            val map = LinkedHashMap<String?, Fragment.SavedState?>(size)
            for (i in 0 until size) {
                // If the parcel holds the same key twice, the later state replaces the earlier one
                // and the map ends up with fewer than size entries.
                map[parcel.readString()] = parcel.readParcelable(
                    SavedMediaListState::class.java.classLoader
                )
            }
            return SavedMediaListState(map as Map<String, Fragment.SavedState>)
        }

        override fun newArray(size: Int): Array<SavedMediaListState?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        stateMap.apply {
            parcel.writeInt(size)
            // The iteration order of stateMap decides the order in the parcel, and the count
            // written above tells the reader how many pairs follow.
            for ((key, value) in this) {
                parcel.writeString(key)
                parcel.writeParcelable(value, flags)
            }
        }
    }
}
