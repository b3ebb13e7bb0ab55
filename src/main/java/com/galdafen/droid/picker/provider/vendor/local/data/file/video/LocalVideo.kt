/*
 * Represents one video from the device media store, passing the shared file fields to
 * LocalMediaFile and adding video-only metadata such as dimensions, duration, language and tags.
 * The same fields travel three ways: as Moshi JSON through the @Json names, through an Android
 * Parcel via writeToParcel and the CREATOR companion, and as a thumbnail source. A thumbnail
 * always resolves to the video's own uri read from disk, and its cache key ties that uri to the
 * modification time. Parcel writing and reading must keep the same field order.
 */
package com.galdafen.droid.picker.provider.vendor.local.data.file.video

import bcl.text.SeparatedStringBuilder
import com.galdafen.droid.picker.provider.media.DurationItem
import com.galdafen.droid.picker.provider.thumbnail.ThumbnailSource
import com.galdafen.droid.picker.provider.media.VideoItem
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Size
import androidx.annotation.Keep
import bcl.util.className
import com.galdafen.droid.picker.provider.thumbnail.MediaThumbnail
import com.galdafen.droid.picker.provider.vendor.local.data.file.LocalMediaFile
import com.squareup.moshi.Json
import java.io.File
import java.util.Date

/**
 * Video file from the local media store.
 * @property width of the video
 * @property height of the video
 * @property duration of the video
 * @property orientation of the video
 * @property description of the video
 * @property language of the video
 * @property tags associated with the video
 */
@Keep
data class LocalVideo(
    //Base properties
    @Json(name = "media_store_id")
    override val mediaStoreId: Long,
    @Json(name = "uri")
    override val uri: Uri,
    @Json(name = "is_sample")
    override val isSample: Boolean,
    @Json(name = "title")
    override val title: String,
    @Json(name = "size")
    override val size: Long,
    @Json(name = "mime_type")
    override val mimeType: String,
    //File properties
    @Json(name = "absolute_file")
    override val absoluteFile: File,
    @Json(name = "relative_file")
    override val relativeFile: File,
    @Json(name = "added_date")
    override val addedDate: Date,
    @Json(name = "modified_date")
    override val modifiedDate: Date,
    //Fields specific to video item only
    @Json(name = "description")
    val description: String,
    @Json(name = "width")
    val width: Int,
    @Json(name = "height")
    val height: Int,
    @Json(name = "orientation")
    val orientation: Int,
    @Json(name = "duration")
    val duration: Long,
    @Json(name = "language")
    val language: String,
    @Json(name = "tags")
    val tags: String,
    ) : LocalMediaFile(
    uri = uri,
    mimeType = mimeType,
    isSample = isSample,
    title = title,
    size = size,
    mediaStoreId = mediaStoreId,
    absoluteFile = absoluteFile,
    relativeFile = relativeFile,
    addedDate = addedDate,
    modifiedDate = modifiedDate
), ThumbnailSource, DurationItem, VideoItem {
    /**
     * The stored duration is exposed unchanged as milliseconds; lazy caches the first read, which
     * never changes because duration is a val.
     */
    override val durationInMs: Long by lazy { duration }

    /**
     * Points to the external video collection, so queries through this uri target video rows
     * rather than images or audio.
     */
    override val externalContentUri: Uri
        get() = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

    // Key parts joined with ":"; the class name is taken from the builder itself
    override fun getThumbnailCacheKey(size: Size): String = SeparatedStringBuilder(":", "", "", -1, "...").apply {
        append(className())
        append(id)
        // Including the modification time in milliseconds means a file edited in place yields a
        // new key, so a cached thumbnail of the old content is not reused.
        append(modifiedDate.time)
        // getThumbnailUri ignores size, so this part, and thus the whole key, is the same for
        // every requested size.
        append(getThumbnailUri(size))
    }.toString()

    override fun getThumbnailSourceType(size: Size): MediaThumbnail.SourceType {
        // Every requested size is served from disk.
        return MediaThumbnail.SourceType.DISK
    }

    /**
     * size may be null; the video's own content uri is returned either way.
     */
    override fun getThumbnailUri(size: Size?): Uri {
        return uri
    }


    companion object CREATOR : Parcelable.Creator<LocalVideo> {
        override fun createFromParcel(parcel: Parcel): LocalVideo {
            // Arguments are read by position in exactly the order writeToParcel writes them; each
            // !! throws if a string or the uri comes back null, and each cast throws if the
            // serialized object is not a File or Date.
            return LocalVideo(
                parcel.readLong(),
                parcel.readParcelable<Uri>(LocalVideo::class.java.classLoader)!!,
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
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<LocalVideo?> {
            // The Parcelable framework fills this array; every slot starts as null.
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        // Zero, because the parcel carries no file descriptors.
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeLong(mediaStoreId)
            writeParcelable(uri, flags)
            // isSample is written as 1 or 0 and read back as a nonzero test.
            writeInt(if (isSample) 1 else 0)
            writeString(title)
            writeLong(size)
            writeString(mimeType)
            //super parcel properties
            writeSerializable(absoluteFile)
            writeSerializable(relativeFile)
            writeSerializable(addedDate)
            writeSerializable(modifiedDate)
            //LocalVideo specific
            writeString(description)
            writeInt(width)
            writeInt(height)
            writeInt(orientation)
            writeLong(duration)
            writeString(language)
            writeString(tags)
        }
    }

}
