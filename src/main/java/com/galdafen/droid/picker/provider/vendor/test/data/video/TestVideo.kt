/*
 * Models a test video as a MediaFile with an empty content URI and a wildcard video MIME type,
 * carrying a duration and size besides the image-like fields. Its id comes from resolveId at
 * construction. It is parcelled by writeToParcel and rebuilt by ParcelCreator in the same field
 * order.
 */
package com.galdafen.droid.picker.provider.vendor.test.data.video

import mediaitem.VideoItem

import uuidutils.numberToUuid
import uuidutils.toNameUuid

import colorutils.generateAccentColor

import thumbnailsource.ThumbnailSource

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.galdafen.droid.picker.provider.media.MediaFile

import java.util.UUID

@Keep
data class TestVideo(
    val title: String,
    val section: String,
    override val position: Int,
    val width: Int,
    val height: Int,
    override val accentColor: Int,
    val collectionId: UUID?,
    val duration: Long,
    val size: Long,
) : MediaFile(
    id = resolveId(collectionId, position),
    accentColor = generateAccentColor(),
    contentUri = Uri.EMPTY,
    mimetype = "video/*",
    isVideo = false,
), ThumbnailSource, VideoItem {
    companion object {
        // Id derived from the collection and position, or from the position alone.
        private fun resolveId(collectionId: UUID?, position: Int): UUID {
            // A collection id C with position 0 feeds "C_0" to toNameUuid; a null collection falls
            // back to the position alone, so only the position then tells items apart.
            return collectionId?.let { "${it}_$position".toNameUuid() } ?: position.toLong().numberToUuid()
        }

        @JvmField
        val CREATOR: Parcelable.Creator<TestVideo> = ParcelCreator()
    }

    /**
     * Returns duration unchanged; the lazy delegate computes it on first read and caches it.
     */
    override val durationInMs: Long by lazy {
        duration
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(section)
        dest.writeInt(position)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeInt(accentColor)
        dest.writeSerializable(collectionId)
        // Duration is written before size, and createFromParcel reads the two longs in this order,
        // so swapping either side silently swaps the values.
        dest.writeLong(duration)
        dest.writeLong(size)
    }

    class ParcelCreator : Parcelable.Creator<TestVideo> {
        override fun createFromParcel(source: Parcel): TestVideo {
            // Both readString calls use !!, so a parcel with a null in either string slot throws a
            // NullPointerException here.
            return TestVideo(
                source.readString()!!,
                source.readString()!!,
                source.readInt(),
                source.readInt(),
                source.readInt(),
                source.readInt(),
                source.readSerializable() as UUID?,
                source.readLong(),
                source.readLong()
            )
        }

        override fun newArray(size: Int): Array<TestVideo?> {
            return arrayOfNulls(size)
        }
    }
}
