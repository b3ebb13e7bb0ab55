/*
 * Parcelable pair of a source URI and the URI it was downloaded to.
 */
package com.galdafen.droid.picker.ui.fragment.utils.download

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
internal data class DownloadedUri(
    val input: Uri,
    val output: Uri
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order, input then output, must match the read order in createFromParcel, where
        // a null read fails the !! check.
        dest.writeParcelable(input, flags)
        dest.writeParcelable(output, flags)
    }

    companion object CREATOR : Parcelable.Creator<DownloadedUri> {
        override fun createFromParcel(source: Parcel): DownloadedUri {
            return DownloadedUri(
                input = source.readParcelable(DownloadedUri::class.java.classLoader)!!,
                output = source.readParcelable(DownloadedUri::class.java.classLoader)!!
            )
        }

        override fun newArray(size: Int): Array<DownloadedUri?> = arrayOfNulls(size)
    }
}
