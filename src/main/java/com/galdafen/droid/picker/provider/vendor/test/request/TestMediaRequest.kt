/*
 * Holds a parcelable paging request for test media with optional paging info, delay and collection
 * plus a required item count. Changes go through the nested Builder: buildUpon seeds one from an
 * existing request, and copy applies edits to that builder and rebuilds, so every change passes
 * through build's item-count fallback.
 */
package com.galdafen.droid.picker.provider.vendor.test.request

import android.os.Parcelable
import androidx.annotation.Keep
import com.galdafen.droid.picker.provider.paging.data.PagingInfo
import com.galdafen.droid.picker.provider.vendor.test.data.collection.TestCollection
import kotlinx.parcelize.Parcelize
import paging.PagingRequest

@Keep
@Parcelize
data class TestMediaRequest(
    override val pagingInfo: PagingInfo?,
    val delayInMs: Long?,
    val itemCount: Int,
    val collection: TestCollection?,
) : PagingRequest, Parcelable {

    class Builder() {
        constructor(request: TestMediaRequest) : this() {
            // Paging info is copied, while the collection below is shared by reference.
            pagingInfo = request.pagingInfo?.copy()
            itemCount = request.itemCount
            delayInMs = request.delayInMs
            collection = request.collection
        }

        private var pagingInfo: PagingInfo? = null

        /**
         * Nullable here, unlike on the request, so build decides the final count.
         */
        private var itemCount: Int? = null

        private var delayInMs: Long? = null

        private var collection: TestCollection? = null

        fun pagingInfo(pagingInfo: PagingInfo?) = apply { this.pagingInfo = pagingInfo }

        fun itemCount(itemCount: Int?) = apply { this.itemCount = itemCount }

        fun delayInMs(delayInMs: Long?) = apply { this.delayInMs = delayInMs }

        fun collection(collection: TestCollection?) = apply { this.collection = collection }

        fun build(): TestMediaRequest {
            return TestMediaRequest(
                pagingInfo = pagingInfo,
                // A missing or non-positive item count falls back to 100.
                itemCount = itemCount.takeIf { (it ?: 0) > 0 } ?: 100,
                delayInMs = delayInMs,
                collection = collection
            )
        }
    }

    fun buildUpon() = Builder(this)

    /**
     * This lambda form goes through build, so copy { itemCount(-5) } yields a request with
     * itemCount 100.
     */
    fun copy(action: Builder.() -> Unit): TestMediaRequest {
        return buildUpon().apply(action).build()
    }
}
