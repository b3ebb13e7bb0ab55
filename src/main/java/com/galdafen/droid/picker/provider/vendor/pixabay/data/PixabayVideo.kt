package com.galdafen.droid.picker.provider.vendor.pixabay.data

import android.net.Uri
import android.util.Size
import androidx.annotation.Keep
import com.galdafen.droid.picker.provider.thumbnail.MediaThumbnail
import com.galdafen.droid.picker.provider.vendor.pixabay.data.params.Videos
import com.squareup.moshi.Json
import key.ThumbnailKeyBuilder
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import app.picker.media.MediaFileBase
import source.SourceIds
import thumbnail.MediaSource
import util.className
import util.numberToUuid
import util.toTitleCase
import video.VideoItem

@Keep
@Parcelize
data class PixabayVideo(
    @Json(name = "id")
    val videoId: Int,

    @Json(name = "pageURL")
    val pageURL: String?,

    @Json(name = "type")
    val mediaFileType: String?,

    @Json(name = "tags")
    val tags: String?,

    @Json(name = "duration")
    val duration: Int?,

    @Json(name = "videos")
    val videos: Videos?,

    @Json(name = "views")
    val views: Int?,

    @Json(name = "downloads")
    val downloads: Int?,

    @Json(name = "likes")
    val likes: Int?,

    @Json(name = "comments")
    val comments: Int?,

    @Json(name = "user_id")
    val userId: Int?,

    @Json(name = "user")
    val user: String?,

    @Json(name = "userImageURL")
    val userImageURL: String?
) : MediaFileBase(
    videoId.numberToUuid(),
    SourceIds.next,
    videos?.getItem(null)?.url?.let { Uri.parse(it) } ?: Uri.EMPTY,
    "video/*",
    false
), MediaSource,
    VideoItem {

    // The duration is in seconds and becomes milliseconds, so 12 gives 12000, while a null
    // duration gives 0.
    @IgnoredOnParcel
    override val durationInMs: Long by lazy { duration?.let { (it * 1000).toLong() } ?: 0L }

    @IgnoredOnParcel
    val title: String by lazy {
        // Tags "sea, beach" split into "sea" and " beach", each is trimmed and passed through
        // toTitleCase, then they are joined with spaces; null tags or a blank result fall back to
        // "Unknown".
        tags?.split(",")?.joinToString(separator = " ") { it.trim().toTitleCase() }?.takeUnless { it.isBlank() }
            ?: "Unknown"
    }

    // The size is ignored, so every thumbnail of this type is fetched over the network.
    override fun getThumbnailSourceType(size: Size): MediaThumbnail.SourceType = MediaThumbnail.SourceType.NETWORK

    // The size selects the entry through getItem, and the result is null when videos, the entry or
    // its thumbnail is missing.
    override fun getThumbnailUri(size: Size?): Uri? = videos?.getItem(size)?.thumbnail?.let { Uri.parse(it) }

    override fun getThumbnailCacheKey(size: Size): String {
        // Parts are joined with ':'
        val keyBuilder = ThumbnailKeyBuilder(":", "", "", -1, "...")
        keyBuilder.append(this.className)
        keyBuilder.append(id)
        // When no thumbnail URI exists the key holds only the class name and id, so sizes without
        // a thumbnail share one key.
        getThumbnailUri(size)?.let { keyBuilder.append(it) }
        return keyBuilder.toString()
    }

    override fun describeContents(): Int = 0
}
