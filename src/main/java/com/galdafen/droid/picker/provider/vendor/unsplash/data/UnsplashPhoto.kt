/*
 * Models a photo record that Moshi decodes from JSON using the `@Json` key names, and adapts it to
 * the picker's media base class and to its thumbnail and image interfaces. The constructor derives
 * the base id from `photoId` through `toNameUuid`, the background from the `color` string (or
 * `DefaultColor.value`), and the uri from `urls`. Thumbnails are always network-sourced and use
 * that same uri. Parcel support is written by hand: `writeToParcel` and
 * `ParcelCreator.createFromParcel` must handle the fields in exactly the same order, with a 0/1
 * presence flag before each nullable value that is not a string.
 */
package com.galdafen.droid.picker.provider.vendor.unsplash.data

import image.ImageItem
import thumbnail.ThumbnailSource
import palette.DefaultColor
import app.picker.media.MediaFileBase
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.util.Size
import androidx.annotation.Keep
import util.capitalizeFirst
import util.className
import util.toColorInt
import util.toNameUuid
import text.KeyJoiner
import com.galdafen.droid.picker.provider.thumbnail.MediaThumbnail
import com.galdafen.droid.picker.provider.vendor.unsplash.data.params.UnsplashExif
import com.galdafen.droid.picker.provider.vendor.unsplash.data.params.UnsplashLink
import com.galdafen.droid.picker.provider.vendor.unsplash.data.params.UnsplashLocation
import com.galdafen.droid.picker.provider.vendor.unsplash.data.params.UnsplashTag
import com.galdafen.droid.picker.provider.vendor.unsplash.data.params.UnsplashUrl
import com.galdafen.droid.picker.provider.vendor.unsplash.data.params.UnsplashUser
import com.squareup.moshi.Json
import java.util.Date

@Keep
data class UnsplashPhoto(

    @Json(name = "id")
    val photoId: String,

    @Json(name = "created_at")
    val createdAt: Date?,

    @Json(name = "updated_at")
    val updatedAt: Date?,

    @Json(name = "promoted_at")
    val promotedAt: Date?,

    @Json(name = "width")
    val width: Int?,

    @Json(name = "height")
    val height: Int?,

    @Json(name = "color")
    val color: String?,

    @Json(name = "blur_hash")
    val blurHash: String?,

    @Json(name = "downloads")
    val downloads: Int?,

    @Json(name = "likes")
    val likes: Int?,

    @Json(name = "liked_by_user")
    val likedByUser: Boolean?,

    @Json(name = "public_domain")
    val publicDomain: Boolean?,

    @Json(name = "description")
    val description: String?,

    @Json(name = "alt_description")
    val altDescription: String?,

    @Json(name = "exif")
    val exif: UnsplashExif?,

    @Json(name = "location")
    val location: UnsplashLocation?,

    @Json(name = "tags")
    val tags: List<UnsplashTag>?,

    @Json(name = "urls")
    val urls: UnsplashUrl?,

    @Json(name = "links")
    val links: UnsplashLink?,

    @Json(name = "user")
    val user: UnsplashUser?

): MediaFileBase(
    id = photoId.toNameUuid(),
    background = color?.toColorInt() ?: DefaultColor.value,
    uri = urls?.getUri() ?: Uri.EMPTY,
    mediaType = "image/*",
    false,
), ThumbnailSource, ImageItem {

    /**
     * The source type ignores the requested size, so every size is loaded over the network.
     */
    override fun getThumbnailSourceType(size: Size): MediaThumbnail.SourceType {
        return MediaThumbnail.SourceType.NETWORK
    }

    /**
     * Every size gets the same uri. When `urls` is null or `getUri` yields null, `Uri.EMPTY` is
     * returned, matching the uri passed to the base class.
     */
    override fun getThumbnailUri(size: Size): Uri {
        return urls?.getUri() ?: Uri.EMPTY
    }

    /**
     * The key joins the class name, the id and the thumbnail uri with ":" separators, in that
     * order. Because size never enters the key, every requested size maps to the same cache key.
     */
    override fun getThumbnailCacheKey(size: Size): String {
        return KeyJoiner(":", "", "", -1, "...").apply {
            append(className)
            append(id)
            append(getThumbnailUri(size))
        }.toString()
    }

    // Falls back to the capitalized alt description when the description is blank.
    val descriptionCompat: String? by lazy {
        // Being lazy, this is computed once on first read and then reused. For example, a
        // description of "  " with an alt description of "red fox" yields the alt description with
        // its first letter capitalized.
        if (!description.isNullOrBlank()) {
            description
        } else altDescription?.takeIf { it.isNotBlank() }?.capitalizeFirst()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UnsplashPhoto> = ParcelCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The read order in `createFromParcel` mirrors this write order exactly. Adding, removing or
     * reordering a field on one side only shifts every later read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(photoId)
        parcel.writeSerializable(createdAt)
        parcel.writeSerializable(updatedAt)
        parcel.writeSerializable(promotedAt)
        // A nullable number is written as a presence flag, then the value. For example, a width of
        // 1080 writes 1 then 1080, while null writes only 0.
        if(width == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(width)
        }
        if(height == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(height)
        }
        // `writeString` accepts null itself, so strings need no presence flag.
        parcel.writeString(color)
        parcel.writeString(blurHash)
        if(downloads == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(downloads)
        }
        if(likes == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(likes)
        }
        // A nullable Boolean takes one of three encodings: 0 for null, 1 then 0 for false, or 1
        // then 1 for true.
        if(likedByUser == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if(likedByUser) 1 else 0)
        }
        if(publicDomain == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if(publicDomain) 1 else 0)
        }
        parcel.writeString(description)
        parcel.writeString(altDescription)
        // After the flag, each nested object writes its own fields inline, and its `CREATOR` reads
        // them back at the same position.
        if(exif == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            exif.writeToParcel(parcel, flags)
        }
        if(location == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            location.writeToParcel(parcel, flags)
        }
        // Tags are written as a flag, then a count, then each tag in list order. An empty list
        // writes 1 then 0 and reads back as an empty list, which keeps it distinct from null.
        if(tags == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(tags.size)
            for (item_tags in tags) {
                item_tags.writeToParcel(parcel, flags)
            }
        }
        if(urls == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            urls.writeToParcel(parcel, flags)
        }
        if(links == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            links.writeToParcel(parcel, flags)
        }
        if(user == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            user.writeToParcel(parcel, flags)
        }
    }

    class ParcelCreator: Parcelable.Creator<UnsplashPhoto> {

        /**
         * The `!!` on `photoId` throws if the parcel holds a null string at that position. The
         * writer always stores `photoId` first and it is non-null.
         */
        override fun createFromParcel(parcel: Parcel): UnsplashPhoto {
            return UnsplashPhoto(
                photoId = parcel.readString()!!,
                createdAt = parcel.readSerializable() as Date?,
                updatedAt = parcel.readSerializable() as Date?,
                promotedAt = parcel.readSerializable() as Date?,
                width = (if(parcel.readInt() == 0) null else parcel.readInt()),
                height = (if(parcel.readInt() == 0) null else parcel.readInt()),
                color = parcel.readString(),
                blurHash = parcel.readString(),
                downloads = (if(parcel.readInt() == 0) null else parcel.readInt()),
                likes = (if(parcel.readInt() == 0) null else parcel.readInt()),
                likedByUser = (if(parcel.readInt() == 0) null else parcel.readInt() != 0),
                publicDomain = (if(parcel.readInt() == 0) null else parcel.readInt() != 0),
                description = parcel.readString(),
                altDescription = parcel.readString(),
                exif = (if(parcel.readInt() == 0) null else UnsplashExif.CREATOR.createFromParcel(parcel)),
                location = (if(parcel.readInt() == 0) null else UnsplashLocation.CREATOR.createFromParcel(parcel)),
                tags = (if(parcel.readInt() == 0) null else {
                    // The list is presized to the stored count, and exactly that many tags are
                    // read, so the parcel position ends right where `urls` begins.
                    val count = parcel.readInt()
                    ArrayList<UnsplashTag>(count).apply {
                        for(i in 0 until count) {
                            add(UnsplashTag.CREATOR.createFromParcel(parcel))
                        }
                    }
                }),
                urls = (if(parcel.readInt() == 0) null else UnsplashUrl.CREATOR.createFromParcel(parcel)),
                links = (if(parcel.readInt() == 0) null else UnsplashLink.CREATOR.createFromParcel(parcel)),
                user = (if(parcel.readInt() == 0) null else UnsplashUser.CREATOR.createFromParcel(parcel)),
            )
        }

        /**
         * The returned array is filled with nulls, as `Parcelable` array creation expects.
         */
        override fun newArray(size: Int): Array<UnsplashPhoto?> {
            return arrayOfNulls(size)
        }
    }

}
