/*
 * Wraps a single tag title, which Moshi reads from JSON, and makes it Parcelable. writeToParcel
 * and UnsplashTagCreator write and read that one nullable string.
 */
package com.galdafen.droid.picker.provider.vendor.unsplash.data.params

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
data class UnsplashTag(
    @Json(name = "title") val title: String?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            writeString(title)
        }
    }

    @Suppress("unused")
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UnsplashTag> = UnsplashTagCreator()
    }

    @Suppress("unused")
    class UnsplashTagCreator : Parcelable.Creator<UnsplashTag> {
        override fun createFromParcel(parcel: Parcel): UnsplashTag {
            // A null title written with writeString is read back as null, so a missing JSON title
            // survives the round trip.
            return UnsplashTag(
                title = parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<UnsplashTag?> = arrayOfNulls(size)
    }
}
