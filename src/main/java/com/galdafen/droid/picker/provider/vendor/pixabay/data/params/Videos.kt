/*
 * Holds up to four size variants of one video, read from JSON by Moshi, and passes them between
 * Android components as a Parcelable. Each nullable Item, and each nullable Int inside it, is
 * written as a 0/1 presence flag followed by its value. The matching CREATOR must read the fields
 * in the same order, so both sides have to change together. getItem picks a variant for a
 * requested size, and it and aspectRatio both fall back to the largest variant present.
 */
package com.galdafen.droid.picker.provider.vendor.pixabay.data.params

import android.os.Parcel
import android.os.Parcelable
import android.util.Size
import androidx.annotation.Keep
import app.androidext.compareArea
import bcl.util.reduceSize
import com.squareup.moshi.Json

@Keep
data class Videos(
    @Json(name = "large")
    val large: Item?,
    @Json(name = "medium")
    val medium: Item?,
    @Json(name = "small")
    val small: Item?,
    @Json(name = "tiny")
    val tiny: Item?
) : Parcelable {

    /**
     * One rendition of the video; every field may be missing from the JSON, so each defaults to
     * null.
     */
    @Keep
    data class Item(
        @Json(name = "url")
        val url: String? = null,
        @Json(name = "width")
        val width: Int? = null,
        @Json(name = "height")
        val height: Int? = null,
        @Json(name = "size")
        val size: Int? = null,
        @Json(name = "thumbnail")
        val thumbnail: String? = null
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        /**
         * The field order here is the parcel format: url, width, height, size, thumbnail. For
         * example, a width of 640 writes 1 then 640, while a null width writes only 0.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(url)
            if (width == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(width)
            }

            if (height == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(height)
            }

            if (size == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(size)
            }
            parcel.writeString(thumbnail)
        }

        companion object CREATOR : Parcelable.Creator<Item> {
            /**
             * Kotlin evaluates the arguments in the order written, so each flag is read before its
             * value; a 0 flag yields null and reads no value.
             */
            override fun createFromParcel(parcel: Parcel): Item {
                return Item(
                    url = parcel.readString(),
                    width = if (parcel.readInt() == 0) null else parcel.readInt(),
                    height = if (parcel.readInt() == 0) null else parcel.readInt(),
                    size = if (parcel.readInt() == 0) null else parcel.readInt(),
                    thumbnail = parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<Item?> {
                return arrayOfNulls(size)
            }
        }
    }

    // Falls back to 1x1 when no item with both dimensions is available
    val aspectRatio: Size by lazy {
        // Large is preferred, so if large lacks a dimension the result is 1x1 even when a smaller
        // variant has both. The result is computed once per instance and is not parceled, so it is
        // recomputed after unparceling.
        val item = getFallbackItem()
        val width = item?.width
        val height = item?.height
        if (width != null && height != null) reduceSize(width, height) else Size(1, 1)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A flag of 0 stands for a null variant and writes nothing more; otherwise the Item's fields
     * are written inline after the flag.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (large == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            large.writeToParcel(parcel, flags)
        }

        if (medium == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            medium.writeToParcel(parcel, flags)
        }

        if (small == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            small.writeToParcel(parcel, flags)
        }

        if (tiny == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            tiny.writeToParcel(parcel, flags)
        }
    }


    companion object CREATOR : Parcelable.Creator<Videos> {
        /**
         * Reads flag and item for large, medium, small and tiny in the order writeToParcel wrote
         * them; reordering either side would put data in the wrong variant.
         */
        override fun createFromParcel(parcel: Parcel): Videos {
            return Videos(
                large = if (parcel.readInt() == 0) null else Item.CREATOR.createFromParcel(parcel),
                medium = if (parcel.readInt() == 0) null else Item.CREATOR.createFromParcel(parcel),
                small = if (parcel.readInt() == 0) null else Item.CREATOR.createFromParcel(parcel),
                tiny = if (parcel.readInt() == 0) null else Item.CREATOR.createFromParcel(parcel),
            )
        }

        override fun newArray(size: Int): Array<Videos?> {
            return arrayOfNulls(size)
        }
    }

    // Returns the smallest variant that is at least as large as the requested size
    fun getItem(size: Size?): Item? {
        if (size == null) return getFallbackItem()
        if (tiny != null) {
            // A missing width or height counts as 0 in the comparison.
            val tinySize = Size(tiny.width ?: 0, tiny.height ?: 0)
            if (size.compareArea(tinySize) <= 0) {
                return tiny
            }
        }
        if (small != null) {
            val smallSize = Size(small.width ?: 0, small.height ?: 0)
            if (size.compareArea(smallSize) <= 0) {
                return small
            }
        }
        if (medium != null) {
            val mediumSize = Size(medium.width ?: 0, medium.height ?: 0)
            if (size.compareArea(mediumSize) <= 0) {
                return medium
            }
        }
        // If large is absent, the fallback returns the first of medium, small or tiny that is
        // present, even if it is too small for the request.
        return large ?: getFallbackItem()
    }

    /**
     * Ordered largest first; null only when all four variants are null.
     */
    private fun getFallbackItem(): Item? = large ?: medium ?: small ?: tiny
}
