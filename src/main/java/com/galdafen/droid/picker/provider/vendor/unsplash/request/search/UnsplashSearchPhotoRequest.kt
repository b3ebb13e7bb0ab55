/*
 * Holds a parcelable paged photo search request and turns its fields into query parameters. The
 * query and order_by keys are always written, while collections, content_filter, color and
 * orientation appear only when set. buildUpon seeds a nested builder with every field, while the
 * query-only constructor starts from RELEVANT order and no filters.
 */
package com.galdafen.droid.picker.provider.vendor.unsplash.request.search

import androidx.annotation.Keep

import com.galdafen.droid.picker.provider.paging.data.PagingInfo
import com.galdafen.droid.picker.provider.vendor.unsplash.request.params.UnsplashColor
import com.galdafen.droid.picker.provider.vendor.unsplash.request.params.UnsplashContentFilter
import com.galdafen.droid.picker.provider.vendor.unsplash.request.params.UnsplashOrientation
import com.galdafen.droid.picker.provider.vendor.unsplash.request.params.UnsplashSearchOrder
import kotlinx.parcelize.Parcelize
import app.paging2.PagingRequest

@Keep
@Parcelize
data class UnsplashSearchPhotoRequest(
    override val pagingInfo: PagingInfo,
    val query: String,
    val order: UnsplashSearchOrder,
    val collectionIds: Set<String>,
    val contentFilter: UnsplashContentFilter?,
    val color: UnsplashColor?,
    val orientation: UnsplashOrientation?
) : PagingRequest(pagingInfo) {

    fun buildUpon() = SearchPhotoRequestBuilder(this)

    override fun MutableMap<String, String>.onBuildQueryMap() {
        this["query"] = query
        this["order_by"] = order.value
        // An empty set adds no collections key; otherwise ids are joined with a comma and a space,
        // so {"a","b"} gives "a, b".
        if (collectionIds.isNotEmpty()) {
            this["collections"] = collectionIds.joinToString(", ")
        }
        // A null filter leaves its key out of the map rather than writing an empty value.
        contentFilter?.let { this["content_filter"] = it.value }
        color?.let { this["color"] = it.value }
        orientation?.let { this["orientation"] = it.value }
    }

    class SearchPhotoRequestBuilder(private var query: String) {
        private var pagingInfo: PagingInfo = PagingInfo()
        private var order = UnsplashSearchOrder.RELEVANT
        /**
         * LinkedHashSet keeps insertion order, so copied ids keep the source set's iteration order
         * and duplicates are dropped.
         */
        private val collectionIds = LinkedHashSet<String>()
        private var contentFilter: UnsplashContentFilter? = null
        private var color: UnsplashColor? = null
        private var orientation: UnsplashOrientation? = null

        constructor(request: UnsplashSearchPhotoRequest) : this(request.query) {
            pagingInfo = request.pagingInfo
            order = request.order
            collectionIds.addAll(request.collectionIds)
            contentFilter = request.contentFilter
            color = request.color
            orientation = request.orientation
        }
    }
}
