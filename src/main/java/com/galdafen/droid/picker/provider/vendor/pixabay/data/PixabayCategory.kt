/*
 * Represents a Pixabay category as a parcelable media collection, built from a PixabayCategoryType
 * and a title. Its id is derived from the type's value through toNameUuid, and its item count is
 * passed to the base as 0.
 */
package com.galdafen.droid.picker.provider.vendor.pixabay.data

import androidx.annotation.Keep
import collection.MediaCollectionBase
import com.galdafen.droid.picker.provider.vendor.pixabay.request.params.PixabayCategoryType
import java.util.UUID
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import source.SourceIds
import util.toNameUuid

@Keep
@Parcelize
data class PixabayCategory(
    val type: PixabayCategoryType,
    override val title: String
) : MediaCollectionBase(
    type.value.toNameUuid(),
    SourceIds.next,
    title,
    0
) {

    /**
     * Not written to the parcel, so after unparcelling it is rebuilt lazily from id, type and
     * title on first access.
     */
    @IgnoredOnParcel
    override val cacheKey: UUID by lazy { "$id:$type:$title".toNameUuid() }

    override fun describeContents(): Int = 0
}
