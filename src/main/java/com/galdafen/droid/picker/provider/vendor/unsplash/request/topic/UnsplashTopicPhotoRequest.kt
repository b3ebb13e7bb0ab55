/*
 * Holds a paged request for the photos of one topic. onBuildQueryMap turns its fields into string
 * query parameters, writeToParcel and the nested creator carry it across a Parcel, and the builder
 * holds the same fields, seeded from defaults or copied from a request. The creator must read
 * values in exactly the order writeToParcel writes them: paging info, id, order name, presence
 * flag, then the optional orientation name.
 */
package com.galdafen.droid.picker.provider.vendor.unsplash.request.topic

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import app.paging2.PagingRequest

import com.galdafen.droid.picker.provider.paging.data.PagingInfo
import com.galdafen.droid.picker.provider.vendor.unsplash.request.params.UnsplashOrientation
import com.galdafen.droid.picker.provider.vendor.unsplash.request.params.UnsplashPhotoOrder

/**
 * Request for fetching the photos of a topic.
 *
 * @param pagingInfo The paging info.
 * @param idOrSlug The topic ID or slug.
 * @param order The photo order.
 * @param orientation The photo orientation.
 */
@Keep
public data class UnsplashTopicPhotoRequest(
    override val pagingInfo: PagingInfo,
    val idOrSlug: String,
    val order: UnsplashPhotoOrder,
    val orientation: UnsplashOrientation?
) : PagingRequest(pagingInfo) {
    public fun buildUpon(): UnsplashTopicPhotoRequestBuilder = UnsplashTopicPhotoRequestBuilder(this)

    /**
     * Adds this request's own parameters to the query map; order_by and orientation use each
     * enum's value, not its name.
     */
    public override fun MutableMap<String, String>.onBuildQueryMap() {
        this["id_or_slug"] = idOrSlug
        this["order_by"] = order.value
        // A null orientation leaves the key out entirely rather than sending an empty value.
        if (orientation != null) this["orientation"] = orientation.value
    }

    public override fun describeContents(): Int = 0

    public override fun writeToParcel(parcel: Parcel, flags: Int) {
        pagingInfo.writeToParcel(parcel, flags)
        parcel.writeString(idOrSlug)
        // The enum is written by constant name because the creator rebuilds it with valueOf, not
        // from the query value.
        parcel.writeString(order.name)

        // The 0/1 flag tells the creator whether an orientation name follows, so null survives the
        // round trip.
        if (orientation == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeString(orientation.name)
        }
    }

    public class UnsplashTopicPhotoRequestCreator : Parcelable.Creator<UnsplashTopicPhotoRequest> {
        /**
         * Reads fields in write order; a parcel written out of step would misread every later
         * field.
         */
        override fun createFromParcel(parcel: Parcel): UnsplashTopicPhotoRequest =
            UnsplashTopicPhotoRequest(
                pagingInfo = PagingInfo.CREATOR.createFromParcel(parcel),
                idOrSlug = parcel.readString() as String,
                order = UnsplashPhotoOrder.valueOf(parcel.readString() as String),
                orientation = if (parcel.readInt() == 0) null else
                    UnsplashOrientation.valueOf(parcel.readString() as String)
            )

        override fun newArray(size: Int): Array<UnsplashTopicPhotoRequest?> = arrayOfNulls(size)
    }

    public class UnsplashTopicPhotoRequestBuilder {
        private var pagingInfo: PagingInfo = PagingInfo()
        private var idOrSlug: String
        /**
         * Only the id lacks a default, so the first constructor requires it; order starts at
         * LATEST and orientation at null.
         */
        private var order: UnsplashPhotoOrder = UnsplashPhotoOrder.LATEST
        private var orientation: UnsplashOrientation? = null

        public constructor(idOrSlug: String) {
            this.idOrSlug = idOrSlug
        }

        /**
         * Used by buildUpon, so every field starts from the existing request.
         */
        public constructor(request: UnsplashTopicPhotoRequest) {
            this.idOrSlug = request.idOrSlug
            this.pagingInfo = request.pagingInfo
            this.order = request.order
            this.orientation = request.orientation
        }
    }

    public companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<UnsplashTopicPhotoRequest> =
            UnsplashTopicPhotoRequestCreator()
    }
}
