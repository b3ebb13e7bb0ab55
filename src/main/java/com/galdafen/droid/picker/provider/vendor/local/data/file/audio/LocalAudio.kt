/*
 * LocalAudio describes one MediaStore audio entry. The shared file metadata goes to the
 * LocalMediaFile constructor, and the audio tags (duration, album, artist, composer, year, types)
 * are kept here, with Moshi mapping each field to a JSON name. writeToParcel and
 * ParcelCreator.createFromParcel flatten and rebuild every field by hand, so both must keep the
 * same field order and the same null-flag encoding. Thumbnails are album art read from disk,
 * located by appending albumId to ARTWORK_URI and cached under a key built from identity,
 * modification time, uri and albumId.
 */
package com.galdafen.droid.picker.provider.vendor.local.data.file.audio

import android.content.ContentUris
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Size
import androidx.annotation.Keep
import bcl.text.SeparatedStringBuilder
import com.galdafen.droid.picker.provider.thumbnail.MediaThumbnail
import com.galdafen.droid.picker.provider.vendor.local.data.file.LocalMediaFile
import com.squareup.moshi.Json
import java.io.File
import java.util.Date
import com.galdafen.droid.picker.provider.media.AudioItem
import com.galdafen.droid.picker.provider.thumbnail.ThumbnailSource
import bcl.util.className

@Keep
data class LocalAudio(
    @Json(name = "media_store_id") override val mediaStoreId: Long,
    @Json(name = "uri") override val uri: Uri,
    @Json(name = "is_sample") override val isSample: Boolean,
    @Json(name = "title") override val title: String,
    @Json(name = "size") override val size: Long,
    @Json(name = "mime_type") override val mimeType: String,
    @Json(name = "absolute_file") override val absoluteFile: File,
    @Json(name = "relative_file") override val relativeFile: File,
    @Json(name = "added_date") override val addedDate: Date,
    @Json(name = "modified_date") override val modifiedDate: Date,
    @Json(name = "duration") val duration: Long,
    @Json(name = "album") val album: String?,
    @Json(name = "albumId") val albumId: Long?,
    @Json(name = "artist") val artist: String?,
    @Json(name = "artistId") val artistId: Long?,
    @Json(name = "composer") val composer: String?,
    @Json(name = "year") val year: Int?,
    @Json(name = "audio_type") val audioType: List<Type>
) : LocalMediaFile(
    uri,
    mimeType,
    isSample,
    title,
    size,
    mediaStoreId,
    absoluteFile,
    relativeFile,
    addedDate,
    modifiedDate
), ThumbnailSource, AudioItem {
    /**
     * Exposes the stored duration lazily and unchanged; no unit conversion happens here.
     */
    override val durationInMs: Long by lazy { duration }

    override val externalContentUri: Uri
        get() = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

    /**
     * Constants travel through a Parcel by name, so renaming one makes Type.valueOf throw when
     * reading a parcel that holds the old name.
     */
    @Keep
    enum class Type {
        MUSIC,
        AUDIOBOOK,
        ALARM,
        NOTIFICATION,
        PODCAST,
        RECORDING,
        RINGTONE
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LocalAudio> = ParcelCreator()

        /**
         * Parsed once on first access; getThumbnailUri appends an album id to it.
         */
        val ARTWORK_URI: Uri by lazy { Uri.parse("content://media/external/audio/albumart") }
    }

    class ParcelCreator : Parcelable.Creator<LocalAudio> {
        override fun createFromParcel(
            parcel: Parcel
        ): LocalAudio {
            // Reads must follow the exact order used in writeToParcel; moving one read shifts
            // every later field and corrupts or crashes the rebuild.
            val mediaStoreId = parcel.readLong()
            // The non-null assertion throws if the parcel holds a null Uri.
            val uri = parcel.readParcelable<Uri>(LocalAudio::class.java.getClassLoader())!!
            // Booleans are stored as ints, so any non-zero value reads back as true.
            val isSample = parcel.readInt() != 0
            val title = parcel.readString()!!
            val size = parcel.readLong()
            val mimeType = parcel.readString()!!
            val absoluteFile = parcel.readSerializable() as File
            val relativeFile = parcel.readSerializable() as File
            val addedDate = parcel.readSerializable() as Date
            val modifiedDate = parcel.readSerializable() as Date
            val duration = parcel.readLong()
            val album = parcel.readString()
            // A 0 flag means null and no long follows; otherwise the long comes right after the
            // flag.
            val albumId = if (parcel.readInt() == 0) null else parcel.readLong()
            val artist = parcel.readString()
            val artistId = if (parcel.readInt() == 0) null else parcel.readLong()
            val composer = parcel.readString()
            // Same flag scheme with the test inverted: non-zero means a year int follows.
            val year = if (parcel.readInt() != 0) parcel.readInt() else null
            val audioTypeCount = parcel.readInt()
            val audioTypes: MutableList<Type> = ArrayList<Type>(audioTypeCount)
            // Reads exactly the count written first; a count of 0 yields an empty list.
            for (i in 0..<audioTypeCount) {
                // valueOf throws IllegalArgumentException if the name matches no Type constant.
                audioTypes.add(Type.valueOf(parcel.readString()!!))
            }
            return LocalAudio(
                mediaStoreId,
                uri,
                isSample,
                title,
                size,
                mimeType,
                absoluteFile,
                relativeFile,
                addedDate,
                modifiedDate,
                duration,
                album,
                albumId,
                artist,
                artistId,
                composer,
                year,
                audioTypes
            )
        }

        override fun newArray(size: Int): Array<LocalAudio?> {
            return kotlin.arrayOfNulls<LocalAudio>(size)
        }
    }

    /**
     * Always reports DISK, whatever size is requested.
     */
    override fun getThumbnailSourceType(size: Size): MediaThumbnail.SourceType {
        return MediaThumbnail.SourceType.DISK
    }

    override fun getThumbnailUri(size: Size?): Uri {
        return ContentUris.withAppendedId(
            ARTWORK_URI,
            albumId ?: 0L
        )
    }

    /**
     * Parts are joined with ":". Because modifiedDate.time is part of the key, editing the file
     * produces a new key, so stale cached art is not reused.
     */
    override fun getThumbnailCacheKey(size: Size): String {
        return SeparatedStringBuilder(":", "", "", -1, "...").apply {
            // class name of the key builder itself
            append(this.className())
            append(id)
            append(modifiedDate.time)
            append(uri)
            append(albumId ?: 0L)
        }.toString()
    }

    /**
     * Returns 0 because no special objects such as file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order is the contract that createFromParcel reads back, field for field.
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
        parcel.writeLong(duration)
        parcel.writeString(album)
        // Writes a presence flag (0 for null, 1 for a value) before the long. The same scheme is
        // used for artistId and year.
        if (albumId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(albumId!!)
        }
        parcel.writeString(artist)
        if (artistId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(artistId!!)
        }
        parcel.writeString(composer)
        if (year == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(year!!)
        }
        // Writes the count first so the reader knows how many names follow; each Type is stored by
        // its name.
        parcel.writeInt(audioType.size)
        for (audioType in audioType) {
            parcel.writeString(audioType.name)
        }
    }
}
