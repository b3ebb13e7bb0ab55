/*
 * An image record from the device's MediaStore that can be read by Moshi through its @Json names
 * and passed between components as a Parcelable. Its constructor values go to LocalMediaFile, and
 * the record also serves as its own thumbnail source. The thumbnail is read from disk using the
 * image's own uri. writeToParcel and CREATOR.createFromParcel must handle the fields in the same
 * order.
 */
package com.galdafen.droid.picker.provider.vendor.local.data.file.image

import com.galdafen.droid.picker.provider.media.ImageItem
import com.galdafen.droid.picker.provider.thumbnail.ThumbnailSource
import bcl.util.className
import bcl.text.SeparatedStringBuilder
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Size
import androidx.annotation.Keep
import com.galdafen.droid.picker.provider.thumbnail.MediaThumbnail
import com.galdafen.droid.picker.provider.vendor.local.data.file.LocalMediaFile
import com.squareup.moshi.Json
import java.io.File
import java.util.Date

@Keep
data class LocalImage(
    @Json(name = "media_store_id")override val mediaStoreId: Long,
    @Json(name = "uri")override val uri: Uri,
    @Json(name = "is_sample")override val isSample: Boolean,
    @Json(name = "title")override val title: String,
    @Json(name = "size")override val size: Long,
    @Json(name = "mime_type")override val mimeType: String,
    @Json(name = "absolute_file")override val absoluteFile: File,
    @Json(name = "relative_file")override val relativeFile: File,
    @Json(name = "added_date")override val addedDate: Date,
    @Json(name = "modified_date")override val modifiedDate: Date,
    @Json(name = "description")val description: String,
    @Json(name = "width")val width: Int,
    @Json(name = "height")val height: Int,
    @Json(name = "orientation")val orientation: Int,
) : LocalMediaFile(
    uri, mimeType, isSample, title, size, mediaStoreId, absoluteFile, relativeFile, addedDate,
    modifiedDate
), ThumbnailSource, ImageItem {

    /**
     * Every instance reports the shared external MediaStore images collection, not a uri for this
     * one image.
     */
    override val externalContentUri: Uri
        get() = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    /**
     * The size is ignored, so every requested size resolves to the full image uri.
     */
    override fun getThumbnailUri(size: Size?): Uri {
        return this.uri
    }

    /**
     * Every size is loaded from DISK.
     */
    override fun getThumbnailSourceType(size: Size): MediaThumbnail.SourceType {
        return MediaThumbnail.SourceType.DISK
    }

    /**
     * The key includes the modified time in milliseconds, so an edited image gets a new key. The
     * size only reaches the key through getThumbnailUri, which ignores it, so all sizes share one
     * key.
     */
    override fun getThumbnailCacheKey(size: Size): String {
        val joiner = SeparatedStringBuilder(":", "", "", -1, "...")
        // The class name taken here is the joiner's own
        joiner.append(joiner.className())
        joiner.append(this.id)
        joiner.append(this.modifiedDate.time)
        joiner.append(this.getThumbnailUri(size))
        return joiner.toString()
    }

    /**
     * The boolean is stored as 1 or 0, and files and dates are stored as Serializable.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(mediaStoreId)
        parcel.writeParcelable(uri, flags)
        parcel.writeInt(if (isSample) 1 else 0)
        parcel.writeString(title)
        parcel.writeLong(size)
        parcel.writeString(mimeType)
        parcel.writeSerializable(absoluteFile)
        parcel.writeSerializable(relativeFile)
        parcel.writeSerializable(addedDate)
        parcel.writeSerializable(modifiedDate)
        parcel.writeString(description)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeInt(orientation)
    }

    /**
     * 0 declares no special contents such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android's parcel machinery finds this creator through the name CREATOR.
     */
    companion object CREATOR : Parcelable.Creator<LocalImage> {
        /**
         * The reads follow the write order exactly. Each !! throws if a null uri or string was
         * written, and each cast throws if the stream is out of step.
         */
        override fun createFromParcel(parcel: Parcel): LocalImage {
            return LocalImage(
                parcel.readLong(),
                parcel.readParcelable<Uri>(LocalImage::class.java.classLoader)!!,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readSerializable() as File,
                parcel.readSerializable() as File,
                parcel.readSerializable() as Date,
                parcel.readSerializable() as Date,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
            )
        }

        /**
         * Android uses this to build arrays of this type when reading them from a parcel.
         */
        override fun newArray(size: Int): Array<LocalImage?> {
            return arrayOfNulls(size)
        }
    }
}
