/*
 * Presents a downloaded media file as a MediaFile whose Uri is the local cached copy, while
 * keeping the wrapped file's id, accent color, mime type and sample flag. As a thumbnail source it
 * always points at that cached Uri on disk, whatever size is asked for. It parcels as the wrapped
 * file followed by the cached Uri.
 */
package com.galdafen.droid.picker.ui.data.media

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.util.Size
import androidx.annotation.Keep
import bcl.util.className
import com.galdafen.droid.picker.provider.media.MediaFile
import com.galdafen.droid.picker.provider.thumbnail.MediaThumbnail
import joiner.TextJoiner
import thumbnail.ThumbnailSource

@Keep
data class DownloadedMediaFile(
    val mediaFile: MediaFile,
    val cachedUri: Uri,
) : MediaFile(
    mediaFile.id,
    mediaFile.accentColor,
    cachedUri,
    mediaFile.mimeType,
    mediaFile.isSample
), ThumbnailSource {

    /**
     * The size only reaches getThumbnailUri, which ignores it, so every size yields the same key,
     * built from a class name, the id and the cached Uri.
     */
    override fun getThumbnailCacheKey(size: Size): String {
        val joiner = TextJoiner(":", "", "", -1, "...")
        joiner.append(joiner.className())
        joiner.append(id)
        joiner.append(getThumbnailUri(size))
        return joiner.toString()
    }

    override fun getThumbnailSourceType(size: Size): MediaThumbnail.SourceType {
        return MediaThumbnail.SourceType.DISK
    }

    override fun getThumbnailUri(size: Size): Uri {
        return cachedUri
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(mediaFile, flags)
        dest.writeParcelable(cachedUri, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DownloadedMediaFile> = object : Parcelable.Creator<DownloadedMediaFile> {
            // Reads the values in the order writeToParcel wrote them; a null in either slot fails
            // on the !!.
            override fun createFromParcel(source: Parcel): DownloadedMediaFile {
                val mediaFile: MediaFile = source.readParcelable(DownloadedMediaFile::class.java.classLoader)!!
                val cachedUri: Uri = source.readParcelable(DownloadedMediaFile::class.java.classLoader)!!
                return DownloadedMediaFile(mediaFile, cachedUri)
            }

            override fun newArray(size: Int): Array<DownloadedMediaFile?> {
                return arrayOfNulls(size)
            }
        }
    }
}
