/*
 * Holds a paged request for a list of topics, optionally limited to given ids and sorted by a
 * topic order. onBuildQueryMap produces the query parameters, writeToParcel and the creator move
 * it through a Parcel, and the builder starts empty or copies a request via buildUpon. The parcel
 * layout is paging info, a count, that many id strings, then the order name.
 */
package com.galdafen.droid.picker.provider.vendor.unsplash.request.topic

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import app.paging2.PagingRequest

import com.galdafen.droid.picker.provider.paging.data.PagingInfo
import com.galdafen.droid.picker.provider.vendor.unsplash.request.params.UnsplashTopicOrder

/**
 * Request for fetching topics.
 *
 * @param pagingInfo The paging info.
 * @param ids The topic IDs to fetch.
 * @param order The topic order.
 */
@Keep
public data class UnsplashTopicRequest(
    override val pagingInfo: PagingInfo,
    val ids: Set<String>,
    val order: UnsplashTopicOrder
) : PagingRequest(pagingInfo) {
    public fun buildUpon(): UnsplashTopicRequestBuilder = UnsplashTopicRequestBuilder(this)

    public override fun MutableMap<String, String>.onBuildQueryMap() {
        // Ids join with commas, e.g. {"a","b"} becomes "a,b"; an empty set omits the ids key.
        if (ids.isNotEmpty()) this["ids"] = ids.joinToString(",")
        this["order_by"] = order.value
    }

    public override fun describeContents(): Int = 0

    public override fun writeToParcel(parcel: Parcel, flags: Int) {
        pagingInfo.writeToParcel(parcel, flags)
        // The size goes first so the creator knows how many id strings to read.
        parcel.writeInt(ids.size)
        ids.forEach { parcel.writeString(it) }
        parcel.writeString(order.name)
    }

    public class UnsplashTopicRequestCreator : Parcelable.Creator<UnsplashTopicRequest> {
        override fun createFromParcel(parcel: Parcel): UnsplashTopicRequest {
            val pagingInfo = PagingInfo.CREATOR.createFromParcel(parcel)
            val size = parcel.readInt()
            // LinkedHashSet keeps the ids in the order they were read from the parcel.
            val ids = LinkedHashSet<String>(size)
            for (i in 0 until size) {
                ids.add(parcel.readString() as String)
            }
            return UnsplashTopicRequest(
                pagingInfo = pagingInfo,
                ids = ids,
                order = UnsplashTopicOrder.valueOf(parcel.readString() as String)
            )
        }

        override fun newArray(size: Int): Array<UnsplashTopicRequest?> = arrayOfNulls(size)
    }

    public class UnsplashTopicRequestBuilder {
        private var pagingInfo: PagingInfo = PagingInfo()
        private var ids = HashSet<String>()
        /**
         * Defaults are no ids and POSITION order.
         */
        private var order: UnsplashTopicOrder = UnsplashTopicOrder.POSITION

        public constructor()

        public constructor(request: UnsplashTopicRequest) {
            this.pagingInfo = request.pagingInfo
            this.ids.addAll(request.ids)
            this.order = request.order
        }
    }

    public companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<UnsplashTopicRequest> = UnsplashTopicRequestCreator()
    }
}
