/*
 * Carries a download's total and received byte counts as a Parcelable, so they can be written into
 * and rebuilt from a Parcel.
 */
package com.galdafen.droid.common.network.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class Progress(
    val totalBytes: Long,
    val downloadedBytes: Long
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            writeLong(totalBytes)
            writeLong(downloadedBytes)
        }
    }

    companion object CREATOR : Parcelable.Creator<Progress> {

        /**
         * Reads must follow the write order of totalBytes then downloadedBytes, or the two values
         * come back swapped.
         */
        override fun createFromParcel(source: Parcel): Progress {
            return source.run {
                Progress(
                    totalBytes = readLong(),
                    downloadedBytes = readLong()
                )
            }
        }

        override fun newArray(size: Int): Array<Progress?> {
            return arrayOfNulls(size)
        }
    }

}
