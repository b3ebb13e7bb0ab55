/*
 * Models a local media collection as a typed list of media file ids with a feature art URI, mapped
 * to JSON through Moshi and to parcels through Parcelize. The id handed to MediaCollection depends
 * only on the collection type id, and the item count is the number of file ids.
 */
package com.galdafen.droid.picker.provider.vendor.local.data.collection

import android.net.Uri
import android.util.Size
import androidx.annotation.Keep
import bcl.text.SeparatedStringBuilder
import bcl.media.defaultMediaFileValue
import com.galdafen.droid.picker.provider.media.MediaCollection
import com.galdafen.droid.picker.provider.thumbnail.MediaThumbnail
import com.galdafen.droid.picker.provider.vendor.local.data.collection.param.LocalCollectionType
import com.squareup.moshi.Json
import java.util.UUID
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import com.galdafen.droid.picker.provider.thumbnail.ThumbnailSource
import bcl.util.toNameUuid

@Keep
@Parcelize
data class LocalMediaCollection(
    @Json(name = "title") override val title: String,
    @Json(name = "collection_type") val collectionType: LocalCollectionType,
    @Json(name = "media_file_id_list") val mediaFileIdList: List<Long>,
    @Json(name = "feature_art_uri") val featureArtUri: Uri,
) : MediaCollection(
    "local_media:${collectionType.id}".toNameUuid(),
    defaultMediaFileValue(),
    title,
    mediaFileIdList.size
), ThumbnailSource {

    /**
     * Parcelize skips this field, so it is rebuilt lazily from the id, the type and every file id;
     * for example, ids 4 and 9 end the string with ":4:9".
     */
    @IgnoredOnParcel
    override val cacheKey: UUID by lazy {
        "$id:${collectionType}:${mediaFileIdList.joinToString(":")}".toNameUuid()
    }

    override fun getThumbnailCacheKey(size: Size): String {
        return SeparatedStringBuilder(":", "", "", -1, "...").apply {
            append(featureArtUri.toString())
            append(size.width)
            append(size.height)
        }.toString()
    }

    /**
     * Any size, including null, resolves to the same feature art URI, which is reported below as a
     * disk source.
     */
    override fun getThumbnailUri(size: Size?): Uri {
        return featureArtUri
    }

    override fun getThumbnailSourceType(size: Size): MediaThumbnail.SourceType {
        return MediaThumbnail.SourceType.DISK
    }
}
