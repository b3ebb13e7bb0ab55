/*
 * Carries the photo size URLs that Moshi maps from JSON and adds a derived uri that picks one
 * preferred size. It also makes the whole set Parcelable. Only the eight stored strings are
 * written and read, in one fixed order shared by writeToParcel and UnsplashUrlCreator. The uri is
 * not parceled; it is rebuilt lazily from the restored fields on first access.
 */
package com.galdafen.droid.picker.provider.vendor.unsplash.data.params

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
data class UnsplashUrl(
    @Json(name = "thumb") val thumb: String?,
    @Json(name = "small") val small: String?,
    @Json(name = "medium") val medium: String?,
    @Json(name = "regular") val regular: String?,
    @Json(name = "large") val large: String?,
    @Json(name = "full") val full: String?,
    @Json(name = "raw") val raw: String?,
    @Json(name = "custom") val custom: String?
) : Parcelable {

    /**
     *  The preferred URI of the photo: the first set of large, regular, medium and small,
     *  or Uri.EMPTY if none is set.
     */
    val uri: Uri by lazy {
        // The elvis chain stops at the first non-null value, so if large is null and regular is
        // set, regular wins. Thumb, full, raw and custom are never consulted.
        val targetUrl: String? = this.large ?: this.regular ?: this.medium ?: this.small
        targetUrl?.let { Uri.parse(it) } ?: Uri.EMPTY
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each write must line up with the matching read in createFromParcel, since the Parcel keeps
     * only position, not names.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            writeString(thumb)
            writeString(small)
            writeString(medium)
            writeString(regular)
            writeString(large)
            writeString(full)
            writeString(raw)
            writeString(custom)
        }
    }

    @Suppress("unused")
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UnsplashUrl> = UnsplashUrlCreator()
    }

    @Suppress("unused")
    class UnsplashUrlCreator : Parcelable.Creator<UnsplashUrl> {
        override fun createFromParcel(parcel: Parcel): UnsplashUrl {
            return UnsplashUrl(
                thumb = parcel.readString(),
                small = parcel.readString(),
                medium = parcel.readString(),
                regular = parcel.readString(),
                large = parcel.readString(),
                full = parcel.readString(),
                raw = parcel.readString(),
                custom = parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<UnsplashUrl?> = arrayOfNulls(size)
    }
}
