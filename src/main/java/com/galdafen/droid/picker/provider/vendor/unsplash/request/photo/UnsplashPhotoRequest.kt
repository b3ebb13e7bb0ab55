/*
 * Holds a parcelable paged photo-list request whose sort order is written into a query map under
 * the order_by key.
 */
package com.galdafen.droid.picker.provider.vendor.unsplash.request.photo

import androidx.annotation.Keep

import com.galdafen.droid.picker.provider.paging.data.PagingInfo
import com.galdafen.droid.picker.provider.vendor.unsplash.request.params.UnsplashPhotoOrder
import kotlinx.parcelize.Parcelize
import app.paging2.PagingRequest

@Keep
@Parcelize
data class UnsplashPhotoRequest(
    override val pagingInfo: PagingInfo,
    val order: UnsplashPhotoOrder
) : PagingRequest(pagingInfo) {

    fun buildUpon() = PhotoRequestBuilder(this)

    override fun MutableMap<String, String>.onBuildQueryMap() {
        this["order_by"] = order.value
    }

    class PhotoRequestBuilder {
        /**
         * Without a source request, the builder starts from a new PagingInfo and LATEST order.
         */
        private var pagingInfo: PagingInfo = PagingInfo()
        private var order = UnsplashPhotoOrder.LATEST

        constructor()

        /**
         * Copies both fields, so buildUpon yields a builder seeded with this request's values.
         */
        constructor(request: UnsplashPhotoRequest) : this() {
            pagingInfo = request.pagingInfo
            order = request.order
        }
    }
}
