/*
 * Holds one page of search results that Moshi reads from the JSON fields total, total_pages and
 * results, and lets that page travel in an Android Parcel. writeToParcel writes the two counts,
 * then the photo count, then each photo, and createFromParcel reads them back in that same order,
 * so the two methods must change together.
 */
package com.galdafen.droid.picker.provider.vendor.unsplash.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
data class UnsplashSearchResult(
    @Json(name = "total")
    val total: Int,

    @Json(name = "total_pages")
    val totalPage: Int,

    @Json(name = "results")
    val itemList: List<UnsplashPhoto>

): Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(total)
        dest.writeInt(totalPage)
        // The size goes in ahead of the photos so the reader knows how many UnsplashPhoto records
        // follow; a page with no photos writes 0 here and the read loop then runs zero times.
        dest.writeInt(itemList.size)
        itemList.forEach { it.writeToParcel(dest, flags) }
    }

    companion object CREATOR : Parcelable.Creator<UnsplashSearchResult> {
        override fun createFromParcel(parcel: Parcel): UnsplashSearchResult {
            val total = parcel.readInt()
            val totalPage = parcel.readInt()
            val size = parcel.readInt()
            val photoList = mutableListOf<UnsplashPhoto>()
            for (i in 0 until size){
                photoList.add(UnsplashPhoto.CREATOR.createFromParcel(parcel))
            }
            return UnsplashSearchResult(total, totalPage, photoList)
        }

        override fun newArray(size: Int): Array<UnsplashSearchResult?> {
            return arrayOfNulls(size)
        }
    }

}
