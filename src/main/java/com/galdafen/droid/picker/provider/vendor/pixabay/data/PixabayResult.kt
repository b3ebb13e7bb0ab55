/*
 * Holds one Pixabay search response that Moshi deserializes, mapping the JSON keys total,
 * totalHits and hits to renamed properties. It is generic over the Media subtype, so one wrapper
 * carries lists of different media kinds.
 */
package com.galdafen.droid.picker.provider.vendor.pixabay.data

import android.os.Parcelable
import androidx.annotation.Keep
import com.galdafen.droid.picker.provider.media.Media
import com.squareup.moshi.Json
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class PixabayResult<M : Media>(
    @Json(name = "total")
    val totalResult: Int,

    @Json(name = "totalHits")
    val totalPerQuery: Int,

    @Json(name = "hits")
    val mediaList: List<M>
) : Parcelable {

    override fun describeContents(): Int = 0
}
