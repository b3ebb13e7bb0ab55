/*
 * Models a test image as a MediaFile with an empty content URI and a wildcard image MIME type. Its
 * id is fixed at construction by resolveId, and the object is passed as a Parcelable whose write
 * and read sides share one field order.
 */
package com.galdafen.droid.picker.provider.vendor.test.data.image

import mediaitem.ImageItem

import uuidutils.numberToUuid
import uuidutils.toNameUuid

import thumbnailsource.ThumbnailSource

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.galdafen.droid.picker.provider.media.MediaFile

import java.util.UUID

@Keep
data class TestImage(
    val title: String,
    val section: String,
    override val position: Int,
    val width: Int,
    val height: Int,
    override val accentColor: Int,
    val collectionId: UUID?,
    val size: Long,
) : MediaFile(
    id = resolveId(collectionId, position),
    accentColor = accentColor,
    contentUri = Uri.EMPTY,
    mimetype = "image/*",
    isVideo = false,
), ThumbnailSource, ImageItem {
    companion object {
        // Id derived from the collection and position, or from the position alone.
        private fun resolveId(collectionId: UUID?, position: Int): UUID {
            // For collection C and position 3, the string "C_3" goes to toNameUuid; with no
            // collection, 3L goes to numberToUuid.
            return collectionId?.let { "${it}_$position".toNameUuid() } ?: position.toLong().numberToUuid()
        }

        @JvmField
        val CREATOR: Parcelable.Creator<TestImage> = ParcelCreator()
    }

    override fun describeContents(): Int = 0

    /**
     * The field order here must match the reads in createFromParcel exactly, or values land in the
     * wrong properties.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(section)
        dest.writeInt(position)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeInt(accentColor)
        // Writing it as a Serializable lets a null collection id round-trip as null.
        dest.writeSerializable(collectionId)
        dest.writeLong(size)
    }

    class ParcelCreator : Parcelable.Creator<TestImage> {
        override fun createFromParcel(source: Parcel): TestImage {
            return TestImage(
                source.readString()!!,
                source.readString()!!,
                source.readInt(),
                source.readInt(),
                source.readInt(),
                source.readInt(),
                source.readSerializable() as UUID?,
                source.readLong()
            )
        }

        override fun newArray(size: Int): Array<TestImage?> {
            return arrayOfNulls(size)
        }
    }
}
