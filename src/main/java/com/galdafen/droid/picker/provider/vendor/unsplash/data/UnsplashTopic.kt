/*
 * Models a topic read from JSON as an Album whose id is derived from topicId by toNameUuid and
 * whose count is totalPhotos, or 0 when that field is absent. Thumbnail queries are passed on to
 * the cover photo, with fallbacks when there is none. Parcel writing and reading follow one fixed
 * field order. Each nullable field that is not a string or date is preceded by an int flag, 0 for
 * null and 1 for present, and lists also carry their size. createFromParcel must mirror
 * writeToParcel exactly or every later field is read from the wrong position.
 */
package com.galdafen.droid.picker.provider.vendor.unsplash.data

import album.Album
import albumtype.defaultAlbumType
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.util.Size
import androidx.annotation.Keep
import com.galdafen.droid.picker.provider.thumbnail.MediaThumbnail
import com.galdafen.droid.picker.provider.vendor.unsplash.data.params.UnsplashLink
import com.galdafen.droid.picker.provider.vendor.unsplash.data.params.UnsplashPreviewPhoto
import com.galdafen.droid.picker.provider.vendor.unsplash.data.params.UnsplashUser
import com.squareup.moshi.Json
import thumbnail.ThumbnailSource
import util.toNameUuid
import java.util.Date
import java.util.UUID

@Keep
data class UnsplashTopic(
    @Json(name = "id")
    val topicId: String,

    @Json(name = "slug")
    val slug: String,

    @Json(name = "title")
    override val title: String,

    @Json(name = "description")
    val description: String?,

    @Json(name = "published_at")
    val publishedAt: Date?,

    @Json(name = "updated_at")
    val updatedAt: Date?,

    @Json(name = "starts_at")
    val startsAt: Date?,

    @Json(name = "ends_at")
    val endsAt: Date?,

    @Json(name = "featured")
    val featured: Boolean?,

    @Json(name = "total_photos")
    val totalPhotos: Int?,

    @Json(name = "status")
    val status: String?,

    @Json(name = "links")
    val links: UnsplashLink?,

    @Json(name = "owners")
    val owners: List<UnsplashUser>?,

    @Json(name = "cover_photo")
    val coverPhoto: UnsplashPhoto?,

    @Json(name = "preview_photos")
    val previewPhotos: List<UnsplashPreviewPhoto>?

) : Album<UUID>(topicId.toNameUuid(), defaultAlbumType(), title, totalPhotos ?: 0), ThumbnailSource, Parcelable {

    // Built from id, update time and title so the key changes whenever the topic does.
    override val cacheKey: UUID by lazy { "$id:$updatedAt:$title".toNameUuid() }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * With no cover photo this returns null, so the topic has no thumbnail cache key of its own.
     */
    override fun getThumbnailCacheKey(size: Size): String? {
        return coverPhoto?.getThumbnailCacheKey(size)
    }

    /**
     * A topic without a cover photo still reports NETWORK as its source type rather than null.
     */
    override fun getThumbnailSourceType(size: Size): MediaThumbnail.SourceType {
        return coverPhoto?.getThumbnailSourceType(size) ?: MediaThumbnail.SourceType.NETWORK
    }

    override fun getThumbnailUri(size: Size): Uri? {
        return coverPhoto?.getThumbnailUri(size)
    }

    /**
     * Strings and dates are written directly, and a null string or date is carried by the Parcel
     * itself. The other nullable fields rely on the explicit presence flags below.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(topicId)
        dest.writeString(slug)
        dest.writeString(title)
        dest.writeString(description)
        dest.writeSerializable(publishedAt)
        dest.writeSerializable(updatedAt)
        dest.writeSerializable(startsAt)
        dest.writeSerializable(endsAt)
        // The Boolean takes up to two ints. null writes just 0, false writes 1 then 0, and true
        // writes 1 then 1.
        if (featured == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(if (featured == true) 1 else 0)
        }
        // The flag lets a real value of 0 differ from an absent count. A count of 0 writes 1 then
        // 0, and null writes only 0.
        if (totalPhotos == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(totalPhotos)
        }
        dest.writeString(status)
        if (links == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            links.writeToParcel(dest, flags)
        }
        // An empty owners list writes 1 then 0, which the reader turns back into an empty list
        // rather than null.
        if (owners == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            dest.writeInt(owners.size)
            owners.forEach { it.writeToParcel(dest, flags) }
        }
        if (coverPhoto == null) dest.writeInt(0) else {
            dest.writeInt(1)
            coverPhoto.writeToParcel(dest, flags)
        }
        if (previewPhotos == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(previewPhotos.size)
            previewPhotos.forEach { it.writeToParcel(dest, flags) }
        }
    }

    companion object CREATOR : Parcelable.Creator<UnsplashTopic> {
        override fun createFromParcel(parcel: Parcel): UnsplashTopic {
            // These three were written from non-null properties, so the !! assumes the parcel was
            // produced by writeToParcel above.
            val id = parcel.readString()!!
            val slug = parcel.readString()!!
            val title = parcel.readString()!!
            val description = parcel.readString()
            // Each readSerializable result is cast back to Date?. A date written as null comes
            // back as null.
            val publishedAt = parcel.readSerializable() as Date?
            val updatedAt = parcel.readSerializable() as Date?
            val startsAt = parcel.readSerializable() as Date?
            val endsAt = parcel.readSerializable() as Date?
            val featuredValue = parcel.readInt()
            val featured: Boolean? = if (featuredValue == 0) null else {
                parcel.readInt() != 0
            }
            val totalPhotosValue = parcel.readInt()
            // The second int is read only when the flag is nonzero. Flag 0 consumes a single int,
            // matching what writeToParcel wrote for null.
            val totalPhotos: Int? = if (totalPhotosValue == 0) null else parcel.readInt()
            val status = parcel.readString()
            val linksValue = parcel.readInt()
            val links: UnsplashLink? = if (linksValue == 0) null else {
                UnsplashLink.CREATOR.createFromParcel(parcel)
            }
            val ownersValue = parcel.readInt()
            val owners: List<UnsplashUser>? = if (ownersValue == 0) null else {
                val size = parcel.readInt()
                val userList = mutableListOf<UnsplashUser>()
                for (i in 0 until size) {
                    userList.add(UnsplashUser.CREATOR.createFromParcel(parcel))
                }
                userList
            }
            val coverPhotoValue = parcel.readInt()
            val coverPhoto: UnsplashPhoto? = if (coverPhotoValue == 0) null else {
                UnsplashPhoto.CREATOR.createFromParcel(parcel)
            }
            val previewPhotosValue = parcel.readInt()
            // Preview photos are read last, after the cover photo, because that is the order
            // writeToParcel wrote them.
            val previewPhotos: List<UnsplashPreviewPhoto>? = if (previewPhotosValue == 0) null else {
                val size = parcel.readInt()
                val photoList = mutableListOf<UnsplashPreviewPhoto>()
                for (i in 0 until size) {
                    photoList.add(UnsplashPreviewPhoto.CREATOR.createFromParcel(parcel))
                }
                photoList
            }

            // Going through the constructor again rebuilds the Album id from topicId and the count
            // from totalPhotos. A topic therefore keeps the same id after crossing a Parcel, and
            // its lazy cacheKey is computed afresh.
            return UnsplashTopic(
                topicId = id,
                slug = slug,
                title = title,
                description = description,
                publishedAt = publishedAt,
                updatedAt = updatedAt,
                startsAt = startsAt,
                endsAt = endsAt,
                featured = featured,
                totalPhotos = totalPhotos,
                status = status,
                links = links,
                owners = owners,
                coverPhoto = coverPhoto,
                previewPhotos = previewPhotos
            )
        }

        override fun newArray(size: Int): Array<UnsplashTopic?> {
            return arrayOfNulls(size)
        }
    }

}
